/*
 * Traces Spring Batch step executions. It matches the AbstractStep class and any method named
 * execute, and appends the step name, read from the first argument, to the traced method name.
 */
package com.bradarex.khan.agent.instrument.springbatch;

import com.bradarex.khan.agent.com.esotericsoftware.reflectasm.MethodAccess;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.ComponentTypes;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StringUtils;

public class SpringBatchStepInterceptor extends AbstractInterceptor {

    public SpringBatchStepInterceptor() {
        super(SpringBatchStepInterceptor.class.getName(),
                new AnyClassFinder(
                        new ClassFinder[]{new ClassFinder("org/springframework/batch/core/step/AbstractStep")}),
                null,
                new AnyMethodFinder(
                        new MethodFinder[]{new MethodFinder("execute", "/.*/")}
                ));
    }

    @Override
    public String getComponentName() {
        return ComponentTypes.POJO_TYPE;
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String operation, String methodName, Object classInstance, Object[] formalArgs) {
        String stepName = null;
        if (LOG.isDebugEnabled()) {
            LOG.debug("=============== SpringBatchStepExecutionInterceptor=" + classInstance);
            for (int i = 0; i < formalArgs.length; i++) {
                LOG.debug("args[" + i + "]=" + formalArgs[i]);
            }
        }

        // The step name comes from calling getStepName reflectively, through ReflectASM's
        // MethodAccess, on the first argument's runtime class; a null first argument leaves it
        // null.
        if (formalArgs[0] != null) {
            MethodAccess getNameMethodAccess = MethodAccess.get(formalArgs[0].getClass());
            stepName = (String) getNameMethodAccess.invoke(formalArgs[0], "getStepName");
        }

        // Example: "execute" with step "loadStep" gives "execute[step:loadStep]", while an empty
        // method name is passed on unchanged.
        if (!StringUtils.isEmptyString(methodName)) {
            methodName = methodName + "[step:" + stepName + "]";
        }

        return new DefaultTracer(transactionStore, operation, methodName, classInstance, formalArgs);

    }

}
