/*
 * Process-wide, thread-safe tables that map an intercepted name to an annotation value and to a
 * description. AnnotationInterceptor reads annotations under keys of the form operation_method.
 */
package com.bradarex.khan.agent.instrument.interceptor;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class AnnotationRegistry implements Serializable {

    private static ConcurrentHashMap annotations = new ConcurrentHashMap();
    private static ConcurrentHashMap descriptions = new ConcurrentHashMap();

    public static String getAnnotation(String interceptClassName) {
        // Returns null when nothing was stored under the key.
        return (String) annotations.get(interceptClassName);
    }

    public static void putAnnotation(String interceptClassName, String annotation) {
        // A later put for the same key overwrites the earlier one; null keys and null values are
        // rejected, as ConcurrentHashMap does.
        annotations.put(interceptClassName, annotation);
    }

    public static String getDescription(String interceptClassName) {
        return (String) descriptions.get(interceptClassName);
    }

    public static void putDescription(String interceptClassName, String description) {
        descriptions.put(interceptClassName, description);
    }

}
