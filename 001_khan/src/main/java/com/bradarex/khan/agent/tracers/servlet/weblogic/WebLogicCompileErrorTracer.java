/*
 * Records a JSP compilation failure on the current thread's root tracer by copying the throwable's
 * message and its root cause's stack. Unlike the JEUS and Resin variants, it leaves the HTTP
 * status unchanged. When no root tracer exists, it records nothing.
 */
package com.bradarex.khan.agent.tracers.servlet.weblogic;

import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.ExtendedTracer;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StackTraceUtils;

/**
 * WEBLOGIC jsp컴파일링하면서 발생한 에러에 대한 tracer
 */
public class WebLogicCompileErrorTracer extends DefaultTracer implements ExtendedTracer {

    public WebLogicCompileErrorTracer(final TransactionStore transactionStore, final String className, final String methodName, String uri) { //uri is not used
        // The last two arguments reach DefaultTracer as null.
        super(transactionStore, className, methodName, null, null);

    }

    @Override
    public void quit(Throwable throwable) {
        try {
            Throwable t = throwable;

            if (t != null) {

                if (LOG.isDebugEnabled()) {
                    LOG.debug("[WebLogicCompileErrorTracer] ********************* message" + t.getMessage());
                }

                // ThreadLocal.get creates an empty store if the thread has none, in which case
                // rootTracer is null.
                RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;

                if (rootTracer != null) {
                    if (t.getMessage() != null) {
                        rootTracer.setErrorMessage(t.getMessage());
                    }
                    // The stack comes from the deepest cause rather than the throwable itself.
                    rootTracer.setErrorStack(StackTraceUtils.getRootCause(t).getStackTrace());
                }

            }
        } catch (Throwable e) {
            // Every failure inside quit is logged at debug level and swallowed.
            if (LOG.isDebugEnabled()) {
                LOG.debug("WebLogicCompileErrorTracer  : Unable to capture throwable", e);
            }
        }

    }

    @Override
    public String getComponentName() {
        return "JSP";
    }

}
