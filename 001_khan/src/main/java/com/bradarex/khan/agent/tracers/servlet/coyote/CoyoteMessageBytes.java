/*
 * Wraps a Tomcat MessageBytes instance and turns it into a String by calling its toString method
 * through reflection. The class is loaded from the wrapped object's own class loader, and the
 * looked-up Method is cached per wrapper.
 */
package com.bradarex.khan.agent.tracers.servlet.coyote;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CoyoteMessageBytes {
    private Logger2 LOG = LoggerFactory2.getLogger();
    private Object messageBytes;
    private Class messageBytesClass;
    private Map methodCache;
    
    public CoyoteMessageBytes(Object messageBytes) {
        this.messageBytes = messageBytes;
        try {
            // Resolving the class through the wrapped object's loader finds the container's copy
            // of the class. A null argument fails at getClass before the try, and a missing class
            // is logged and rethrown unchecked.
            this.messageBytesClass = this.messageBytes.getClass().getClassLoader().loadClass("org.apache.tomcat.util.buf.MessageBytes");
            this.methodCache = new HashMap(5);
        } catch (ClassNotFoundException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("[HttpRequest] Exception get request class", e);
            }
            throw new RuntimeException(e);
        }
    }

    public String getString() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final String toStringMethod = "toString";
        // The cache is keyed by method name and belongs to this wrapper, so the lookup is saved
        // only when one wrapper's getString is called more than once.
        Method method = (Method) this.methodCache.get(toStringMethod);
        if (method == null) {
            method = messageBytesClass.getMethod(toStringMethod);
            this.methodCache.put(toStringMethod, method);
        }

        // Any failure during the reflective call reaches the caller as one of the declared checked
        // exceptions.
        return (String) method.invoke(this.messageBytes);
    }
}
