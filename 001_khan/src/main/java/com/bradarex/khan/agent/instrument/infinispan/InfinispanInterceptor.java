/*
 * Traces put and get on classes matched through an InterfaceFinder for org/infinispan/Cache,
 * recording each call with a plain DefaultTracer. The exact descriptors limit matching to the
 * one-key get and the key-value put, both typed Object.
 */
package com.bradarex.khan.agent.instrument.infinispan;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class InfinispanInterceptor extends AbstractInterceptor {

    public InfinispanInterceptor() {
        this(InfinispanInterceptor.class.getName(),
                new AnyClassFinder(new ClassFinder[]{
                        new InterfaceFinder("org/infinispan/Cache")//implements
                }), null,
                new AnyMethodFinder(new MethodFinder[]{
                        new MethodFinder("put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
                        new MethodFinder("get", "(Ljava/lang/Object;)Ljava/lang/Object;")
                })
        );
    }

    /**
     * Lets callers supply their own class finder and method matchers; the no-argument constructor
     * delegates here.
     */
    public InfinispanInterceptor(String className, ClassFinder classFinder, MethodFinder excludeMethodMatcher, MethodFinder includeMethodMatcher) {
        super(className, classFinder, excludeMethodMatcher, includeMethodMatcher);
    }

    @Override
    public Tracer createTracer(TransactionStore ts, String className, String methodName, Object object, Object[] args) {
        // No root-tracer check is made here, so a tracer is created even when no transaction is
        // open.
        return new DefaultTracer(ts, className, methodName, object, args);
    }

    @Override
    public String getComponentName() {
        return "Infinispan";
    }
}
