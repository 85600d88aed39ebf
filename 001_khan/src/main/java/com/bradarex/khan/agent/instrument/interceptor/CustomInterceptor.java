/*
 * Interceptor for caller-defined targets: the class, include and exclude matchers it receives are
 * kept as given, and calls are traced unchanged under the POJO component type.
 */
package com.bradarex.khan.agent.instrument.interceptor;

import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class CustomInterceptor extends AbstractInterceptor {

    public CustomInterceptor(String name, ClassFinder classTypeMatcher, MethodFinder excludeMethodMatcher, MethodFinder includeMethodMatcher) {
        super(name, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
    }

    /**
     * Behaves the same as the inherited default: the operation, the method name and the arguments
     * go to the tracer untouched.
     */
    @Override
    public Tracer createTracer(TransactionStore transactionStore, String operation, String methodName, Object classInstance, Object[] formalArgs) {
        return new DefaultTracer(transactionStore, operation, methodName, classInstance, formalArgs);
    }

    @Override
    public String getComponentName() {
        return ComponentTypes.POJO_TYPE;
    }

    @Override
    public String toString() {
        return "CustomInterceptor:" + super.toString();
    }
}
