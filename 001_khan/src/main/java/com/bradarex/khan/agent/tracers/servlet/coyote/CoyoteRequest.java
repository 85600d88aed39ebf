/*
 * Reads the request URI, query string, a named header, the HTTP method and the remote address from
 * an org.apache.coyote.Request object through reflection. Each accessor finds its Method on first
 * use and keeps it in methodCache under the method's name, so later calls on the same wrapper skip
 * the lookup. Accessors whose target returns a MessageBytes pass that result through a fresh
 * CoyoteMessageBytes to obtain the String. getHeader is the exception: it gets its String
 * directly.
 */
package com.bradarex.khan.agent.tracers.servlet.coyote;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CoyoteRequest {
    private Logger2 LOG = LoggerFactory2.getLogger();
    private Object request;
    private Class requestClass;
    private Map methodCache;

    public CoyoteRequest(Object request) {
        this.request = request;
        try {
            // The class is resolved from the request's own loader. If it cannot be found, the
            // error is logged and construction fails with a RuntimeException, so no wrapper exists
            // without requestClass.
            this.requestClass = this.request.getClass().getClassLoader().loadClass("org.apache.coyote.Request");
            this.methodCache = new HashMap(5);
        } catch (ClassNotFoundException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("[CoyoteRequest] Exception get request class", e);
            }
            throw new RuntimeException(e);
        }
    }

    public String getRequestURI() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final String getRequestURIMethod = "requestURI";
        Method method = (Method) this.methodCache.get(getRequestURIMethod);
        if (method == null) {
            method = requestClass.getMethod(getRequestURIMethod);
            this.methodCache.put(getRequestURIMethod, method);
        }
        // The returned object is a MessageBytes, wrapped anew on every call, so CoyoteMessageBytes
        // reloads its class and method each time.
        final Object messageBytes = method.invoke(this.request);
        return new CoyoteMessageBytes(messageBytes).getString();
    }

    public String getQueryString() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final String getQueryStringMethod = "queryString";
        Method method = (Method) this.methodCache.get(getQueryStringMethod);
        if (method == null) {
            method = requestClass.getMethod(getQueryStringMethod);
            this.methodCache.put(getQueryStringMethod, method);
        }
        final Object messageBytes = method.invoke(this.request);
        return new CoyoteMessageBytes(messageBytes).getString();
    }

    public String getHeader(String name) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final String getHeaderMethod = "getHeader";
        Method method = (Method) this.methodCache.get(getHeaderMethod);
        if (method == null) {
            // Unlike the other accessors, this uses getDeclaredMethod with a String parameter. It
            // finds only a method declared on Request itself, whatever its access, and
            // setAccessible(true) allows the call.
            method = requestClass.getDeclaredMethod(getHeaderMethod, String.class);
            method.setAccessible(true);

            this.methodCache.put(getHeaderMethod, method);
        }
        // The header name is passed straight through, and the result is cast to String.
        return (String) method.invoke(this.request, name);
    }

    public String getMethod() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final String getMethod = "method";
        Method method = (Method) this.methodCache.get(getMethod);
        if (method == null) {
            method = requestClass.getMethod(getMethod);
            this.methodCache.put(getMethod, method);
        }
        final Object messageBytes = method.invoke(this.request);
        return new CoyoteMessageBytes(messageBytes).getString();
    }

    public String getRemoteAddr() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final String getRemoteAddrMethod = "remoteAddr";
        Method method = (Method) this.methodCache.get(getRemoteAddrMethod);
        if (method == null) {
            method = requestClass.getMethod(getRemoteAddrMethod);
            this.methodCache.put(getRemoteAddrMethod, method);
        }
        final Object messageBytes = method.invoke(this.request);
        return new CoyoteMessageBytes(messageBytes).getString();
    }
}
