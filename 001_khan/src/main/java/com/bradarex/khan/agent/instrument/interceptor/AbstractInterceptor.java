/*
 * Shared base for the agent's interceptors. It holds a name, the class, include, exclude and
 * annotation matchers that select what gets instrumented, a flag and an annotation prefix, and it
 * supplies a default tracer factory. Subclasses pass their matchers up through the constructor and
 * implement getComponentName; most also override createTracer to shape the operation or method
 * name. The include matcher can be replaced at any time, either directly or through
 * addIncludeMethod, which rebuilds it from the process-wide IncludeMethodRegistry.
 */
package com.bradarex.khan.agent.instrument.interceptor;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.instrument.finder.AnnotationFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.util.List;

public abstract class AbstractInterceptor implements Interceptor {

    /**
     * Protected so that subclasses, such as the Spring Batch interceptors, log through it.
     */
    protected Logger2 LOG = LoggerFactory2.getLogger();

    public final String name;
    public ClassFinder classTypeMatcher;
    public final MethodFinder excludeMethodMatcher;
    public MethodFinder includeMethodMatcher;
    /**
     * Defaults to true; among the subclasses here, only PojoInterceptor's name-only constructor
     * turns it off.
     */
    private boolean finder = true;
    public AnnotationFinder annotationMatcher;
    /**
     * AnnotationInterceptor puts this prefix in front of the operation; the empty default leaves
     * the operation unchanged.
     */
    private String annotation = "";

    public AbstractInterceptor(String name, ClassFinder classTypeMatcher, MethodFinder excludeMethodMatcher, MethodFinder includeMethodMatcher) {
        this.name = name;
        this.classTypeMatcher = classTypeMatcher;
        this.excludeMethodMatcher = excludeMethodMatcher;
        this.includeMethodMatcher = includeMethodMatcher;
    }

    /**
     * Default factory that records the call exactly as given, without renaming the operation or
     * the method.
     */
    public Tracer createTracer(TransactionStore transactionStore, String operation, String methodName, Object classInstance, Object[] formalArgs) {
        return new DefaultTracer(transactionStore, operation, methodName, classInstance, formalArgs);
    }

    abstract public String getComponentName();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ClassFinder getClassTypeMatcher() {
        return classTypeMatcher;
    }

    @Override
    public MethodFinder getExcludeMethodMatcher() {
        return excludeMethodMatcher;
    }

    @Override
    public MethodFinder getIncludeMethodMatcher() {
        return includeMethodMatcher;
    }

    @Override
    public AnnotationFinder getAnnotationMatcher() {
        return annotationMatcher;
    }

    public void setClassTypeMatcher(ClassFinder classTypeMatcher) {
        this.classTypeMatcher = classTypeMatcher;
    }

    public void setIncludeMethodMatcher(MethodFinder includeMethodMatcher) {
        this.includeMethodMatcher = includeMethodMatcher;
    }

    /**
     * The registry is static and keyed by class name, so the rebuilt matcher covers every finder
     * ever added under that name by any interceptor instance, and it replaces whatever include
     * matcher the constructor set.
     */
    public void addIncludeMethod(String interceptClassName, MethodFinder methodMatcher) {
        try {
            IncludeMethodRegistry.addIncludeMethod(interceptClassName, methodMatcher);
            List list = IncludeMethodRegistry.getIncludeMethods(interceptClassName);
            // Example: after two calls for the same name, the list holds two finders and the
            // result is an AnyMethodFinder over both.
            includeMethodMatcher = new AnyMethodFinder((MethodFinder[]) list.toArray(new MethodFinder[list.size()]));
        } catch (Exception e) {
            // Failures are only logged, and the previous include matcher stays in place because
            // the assignment was never reached.
            if (LOG.isErrorEnabled()) {
                LOG.error("addIncludeMethodFinder Error", e);
            }
        }
    }

    public boolean isFinder() {
        return finder;
    }

    public void setFinder(boolean finder) {
        this.finder = finder;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TracingInterceptor{");
        sb.append("interceptorName='").append(name).append('\'');
        sb.append(", classTypeFinder=").append(classTypeMatcher);
        sb.append(", excludeMethodFinder=").append(excludeMethodMatcher);
        sb.append(", includeMethodFinder=").append(includeMethodMatcher);
        sb.append(", isFinder=").append(finder);
        sb.append(", annotationFinder=").append(annotationMatcher);
        sb.append(", annotation='").append(annotation).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
