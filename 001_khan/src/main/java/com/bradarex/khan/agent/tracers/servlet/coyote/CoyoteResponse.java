/*
 * Reads the HTTP status code from an org.apache.catalina.connector.ResponseFacade through
 * reflection. The class is loaded from the response object's own loader, and the getStatus Method
 * is cached per wrapper after the first lookup.
 */
package com.bradarex.khan.agent.tracers.servlet.coyote;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CoyoteResponse {
    private Logger2 LOG = LoggerFactory2.getLogger();
    private Object response;
    private Class responseClass;
    private Map methodCache;

    public CoyoteResponse(Object response) {
        this.response = response;
        try {
            // A missing class is logged and rethrown unchecked, so construction never yields a
            // wrapper without responseClass.
            this.responseClass = this.response.getClass().getClassLoader().loadClass("org.apache.catalina.connector.ResponseFacade");
            this.methodCache = new HashMap(5);
        } catch (ClassNotFoundException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("[CoyoteResponse] Exception get response class", e);
            }
            throw new RuntimeException(e);
        }
    }

    public int getStatus() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final String methodName = "getStatus";
        Method method = (Method) this.methodCache.get(methodName);
        if(method == null) {
            method = responseClass.getMethod(methodName);
            this.methodCache.put(methodName, method);
        }
        // invoke returns a boxed Integer that is unboxed to int. A null result would throw
        // NullPointerException during unboxing.
        return (Integer) method.invoke(this.response);
    }
}
