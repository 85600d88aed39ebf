/*
 * Contract for interceptors: a component label, a name, the class, include, exclude and annotation
 * matchers that select what gets instrumented, a flag and an annotation prefix.
 * AbstractInterceptor implements every member except getComponentName.
 */
package com.bradarex.khan.agent.instrument.interceptor;

import com.bradarex.khan.agent.instrument.finder.AnnotationFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;

public interface Interceptor {

    String getComponentName();

    String getName();

    ClassFinder getClassTypeMatcher();

    MethodFinder getExcludeMethodMatcher();

    MethodFinder getIncludeMethodMatcher();

    AnnotationFinder getAnnotationMatcher();

    void setClassTypeMatcher(ClassFinder classTypeMatcher);

    void setIncludeMethodMatcher(MethodFinder includeMethodMatcher);

    void addIncludeMethod(String interceptClassName, MethodFinder methodMatcher);

    boolean isFinder();

    String getAnnotation();

    void setAnnotation(String annotation);
}
