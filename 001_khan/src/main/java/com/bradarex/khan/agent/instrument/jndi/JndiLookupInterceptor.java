/*
 * Traces JNDI name lookups by matching lookup(String) on javax/naming/InitialContext, reported
 * under the POJO component. A tracer is made only inside a transaction, and not when the innermost
 * open tracer is itself such a lookup.
 */
package com.bradarex.khan.agent.instrument.jndi;

import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class JndiLookupInterceptor extends AbstractInterceptor {

    public JndiLookupInterceptor() {
        super(JndiLookupInterceptor.class.getName(),
                new ClassFinder("javax/naming/InitialContext"), //extends
                null,
                new MethodFinder("lookup", "(Ljava/lang/String;)Ljava/lang/Object;")
        );
    }

    @Override
    public String getComponentName() {
        return "POJO";
    }

    @Override
    public Tracer createTracer(TransactionStore ts, String className, String methodName, Object object, Object[] args) {
        // Without a root tracer there is no transaction to attach the lookup to.
        if (TransactionStore.TRANSACTION_BOOK.get().rootTracer == null) {
            return null;
        }

        // skip nested lookups already being traced
        DefaultTracer lastOpenTracer = (DefaultTracer) TransactionStore.TRANSACTION_BOOK.get().lastOpenTracer;
        // When a lookup calls lookup again internally, only the outer call is traced, because the
        // inner one finds the outer tracer still open.
        if (lastOpenTracer != null &&
                lastOpenTracer.getInterceptedClassName().equals("javax/naming/InitialContext") &&
                lastOpenTracer.getInterceptedMethodName().equals("lookup")) {

            return null;
        }

        return new DefaultTracer(ts, className, methodName, object, args);
    }
}
