/*
 * Wraps a servlet response and drives it by reflection against the HttpServletResponse interface,
 * loaded through the response's own class loader. Each operation resolves its Method once, caches
 * it per instance by name, and invokes it on the wrapped response. getStatus reads the status, and
 * the other methods add cookies, set or add headers, or send a redirect.
 */
package com.bradarex.khan.agent.tracers.servlet.reflect;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReflectiveResponse {

	private Logger2 LOG = LoggerFactory2.getLogger();

    private Object response;
    private Class responseClass;
    /**
     * Maps a method name to its Method, each stored with the single parameter signature looked up
     * for that name.
     */
    private Map methodCache;

    public ReflectiveResponse(Object response) {
        this.response = response;
        try {
            // The interface comes from the response's loader, so its methods match the ones the
            // response implements.
            responseClass = this.response.getClass().getClassLoader().loadClass("javax.servlet.http.HttpServletResponse");
            methodCache = new HashMap(5);
        } catch (ClassNotFoundException e) {
            if(LOG.isErrorEnabled()) {
                LOG.error("[CoyoteResponse] Exception get response class", e);
            }
            // A failure is logged and rethrown unchecked, so a constructed instance always has its
            // interface class and cache.
            throw new RuntimeException(e);
        }
    }

    public int getStatus() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "getStatus";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = responseClass.getMethod(methodName);
            methodCache.put(methodName, method);
        }
        // The boxed Integer from invoke is unboxed to the int status.
        return (Integer) method.invoke(response);
    }

    public void addCookie(Object cookie) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
        String methodName = "addCookie";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            // The parameter type is the Cookie class of the response interface's loader, like the
            // interface itself. The argument passed must be an instance of that class, or invoke
            // throws IllegalArgumentException.
            method = responseClass.getDeclaredMethod(methodName, responseClass.getClassLoader().loadClass("javax.servlet.http.Cookie"));
            method.setAccessible(true);
            methodCache.put(methodName, method);
        }
        method.invoke(response, cookie);
    }

    /**
     * Under the servlet contract, setHeader replaces any existing values of the header, while
     * addHeader below keeps them and appends another.
     */
    public void setHeader(String key, String value) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "setHeader";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = responseClass.getDeclaredMethod(methodName, String.class, String.class);
            method.setAccessible(true);
            methodCache.put(methodName, method);
        }
        method.invoke(response, key, value);
    }

    public void addHeader(String key, String value) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "addHeader";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            method = responseClass.getDeclaredMethod(methodName, String.class, String.class);
            method.setAccessible(true);
            methodCache.put(methodName, method);
        }
        method.invoke(response, key, value);
    }
    
    public void sendRedirect(String location) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String methodName = "sendRedirect";
        Method method = (Method) methodCache.get(methodName);
        if (method == null) {
            // Looked up with one String parameter; the location is passed through unchanged.
            method = responseClass.getDeclaredMethod(methodName, String.class);
            method.setAccessible(true);
            methodCache.put(methodName, method);
        }
        method.invoke(response, location);
    }
}
