/*
 * Traces every method of classes in the packages listed under the agent configuration's include
 * packages, with no exclude matcher. It reads that configuration through the KhanAgent singleton
 * during construction, so the agent config must be loaded before one is created.
 */
package com.bradarex.khan.agent.instrument.interceptor;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class MethodInterceptor extends AbstractInterceptor {

    /**
     * This class has its own logger field, separate from the inherited LOG.
     */
    private Logger2 LOG = LoggerFactory2.getLogger();

    /**
     * Matches all methods
     */
    public static final MethodFinder allMethodMatcher = new MethodFinder("/.*/", "/.*/");

    public MethodInterceptor() {
        // If no include packages are configured, the class matcher is null.
        super(MethodInterceptor.class.getName(), buildClassTypeMatcher(), null, allMethodMatcher);

        if (LOG.isDebugEnabled()) {
            // Calls buildClassTypeMatcher a second time, only to describe the matcher in the
            // message.
            LOG.debug("[MethodInterceptor] ClassTypeMachers=" + buildClassTypeMatcher());
        }
    }

    /**
     * Example: a single package "com.a" gives one ClassNameFinder, "com.a" and "com.b" give an
     * AnyClassFinder over two finders, and a null or empty setting gives null.
     */
    private static ClassFinder buildClassTypeMatcher() {
        String[] classNames = KhanAgent.getInstance().getAgentConfig().getIncludePackages();
        if (classNames == null || classNames.length == 0) {
            return null;
        }

        if (classNames.length == 1) {
            return new ClassNameFinder(classNames[0]);
        }

        ClassFinder[] classTypeFinders = new ClassFinder[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            classTypeFinders[i] = new ClassNameFinder(classNames[i]);
        }
        return new AnyClassFinder(classTypeFinders);
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String operation, String methodName, Object classInstance, Object[] formalArgs) {
        return new DefaultTracer(transactionStore, operation, methodName, classInstance, formalArgs);
    }

    @Override
    public String getComponentName() {
        return ComponentTypes.POJO_TYPE;
    }

}
