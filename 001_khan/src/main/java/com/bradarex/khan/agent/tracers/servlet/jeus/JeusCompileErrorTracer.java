/*
 * Records a JSP compilation failure on the current thread's root tracer. When quit receives a
 * throwable, it copies the message, stores the root cause's stack, and raises the status to 500.
 * As an ExtendedTracer opened with no root in place, it is handed back by
 * TransactionStore.transformTracer without being linked.
 */
package com.bradarex.khan.agent.tracers.servlet.jeus;

import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.ExtendedTracer;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StackTraceUtils;

/**
 * JEUS jsp컴파일링하면서 발생한 에러에 대한 tracer
 */
public class JeusCompileErrorTracer extends DefaultTracer implements ExtendedTracer {


    public JeusCompileErrorTracer(final TransactionStore transactionStore, final String className, final String methodName, String uri) { //uri is not used
        // The last two constructor arguments are passed to DefaultTracer as null.
        super(transactionStore, className, methodName, null, null);
    }


    @Override
    public void quit(Throwable throwable) {
        try {
            Throwable t = throwable;

            // A null throwable leaves the transaction untouched.
            if (t != null) {


                if (LOG.isDebugEnabled()) {
                    LOG.debug("[JEUSCompileErrorTracer] ********************* message" + t.getMessage());
                }

                // ThreadLocal.get creates a fresh store when this thread has none. That store's
                // rootTracer is null, so nothing is recorded.
                RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;

                if (rootTracer != null) {
                    if (t.getMessage() != null) {
                        rootTracer.setErrorMessage(t.getMessage());
                    }
                    rootTracer.setErrorStack(StackTraceUtils.getRootCause(t).getStackTrace());
                    // The status only goes up. A 503 stays 503, while a 200 becomes 500.
                    if (rootTracer.getStatus() < 500) {
                        rootTracer.setStatus(500);
                    }
                }

            }
        } catch (Throwable e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JEUSCompileErrorTracer  : Unable to capture throwable", e);
            }
        }

    }


    @Override
    public String getComponentName() {
        return "JSP";
    }
}
