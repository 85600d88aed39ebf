/*
 * Traces Spring Batch job launches. It matches the JobLauncher interface or the SimpleJobLauncher
 * class, together with any method named run. It then tags the traced method name with the name of
 * the job being launched, which it reads from the first call argument through ReflectASM's
 * MethodAccess.
 */
package com.bradarex.khan.agent.instrument.springbatch;

import com.bradarex.khan.agent.com.esotericsoftware.reflectasm.MethodAccess;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.ComponentTypes;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StringUtils;

public class SpringBatchJobLauncherInterceptor extends AbstractInterceptor {

    public SpringBatchJobLauncherInterceptor() {
        super(SpringBatchJobLauncherInterceptor.class.getName(),
                new AnyClassFinder(
                        new ClassFinder[]{
                                new InterfaceFinder("org/springframework/batch/core/launch/JobLauncher"),
                                new ClassFinder("org/springframework/batch/core/launch/support/SimpleJobLauncher"),
                        }),
                null,
                new AnyMethodFinder(
                        new MethodFinder[]{new MethodFinder("run", "/.*/")}
                ));
    }

    @Override
    public String getComponentName() {
        return ComponentTypes.POJO_TYPE;
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String operation, String methodName, Object classInstance, Object[] formalArgs) {
        String jobName = null;
        if (LOG.isDebugEnabled()) {
            LOG.debug("=============== SpringBatchJobLauncherInterceptor=" + classInstance);
            for (int i = 0; i < formalArgs.length; i++) {
                LOG.debug("args[" + i + "]=" + formalArgs[i]);
            }
        }

        // Calls getName reflectively on the runtime class of the first argument; if the first
        // argument is null, the job name stays null.
        if (formalArgs[0] != null) {
            MethodAccess getNameMethodAccess = MethodAccess.get(formalArgs[0].getClass());
            jobName = (String) getNameMethodAccess.invoke(formalArgs[0], "getName");
        }

        // Example: method "run" with job "importJob" gives "run[job:importJob]", a null job name
        // gives "run[job:null]", and an empty method name is left as it is.
        if (!StringUtils.isEmptyString(methodName)) {
            methodName = methodName + "[job:" + jobName + "]";
        }

        return new DefaultTracer(transactionStore, operation, methodName, classInstance, formalArgs);

    }

}
