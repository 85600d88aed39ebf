/*
 * Static, process-wide store of method finders for each class name, from which
 * AbstractInterceptor.addIncludeMethod rebuilds an interceptor's include matcher.
 */
package com.bradarex.khan.agent.instrument.interceptor;

import com.bradarex.khan.agent.instrument.finder.MethodFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class IncludeMethodRegistry {

    private static ConcurrentHashMap includeMethodMap = new ConcurrentHashMap();

    public static List getIncludeMethods(String interceptClassName) {
        // An unknown name yields a fresh empty list that is not stored; only addIncludeMethod puts
        // a list into the map.
        List list = (List) includeMethodMap.get(interceptClassName);
        if (list == null) {
            list = new ArrayList();
        }
        return list;
    }

    public static void addIncludeMethod(String interceptClassName, MethodFinder methodMatcher) {
        List list = getIncludeMethods(interceptClassName);
        // Duplicates are kept, so adding the same finder twice stores it twice.
        list.add(methodMatcher);
        includeMethodMap.put(interceptClassName, list);
    }

}
