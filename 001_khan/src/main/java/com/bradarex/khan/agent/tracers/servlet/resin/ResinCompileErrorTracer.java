/*
 * Records a JSP compilation failure that happens while compiling the page at uri. If the thread's
 * store has a root tracer, the error message, status, URL and root-cause stack go onto that root.
 * Otherwise this tracer, an HttpRequestTracer, records them on itself and builds its own
 * transaction name from uri.
 */
package com.bradarex.khan.agent.tracers.servlet.resin;

import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.servlet.HttpRequestTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StackTraceUtils;

/**
 * RESIN jsp컴파일링하면서 발생한 에러에 대한 tracer
 */
public class ResinCompileErrorTracer extends HttpRequestTracer {

    /**
     * Holds the JSP URI given at construction, used as the URL in both branches of quit.
     */
    private String uri = null;


    public ResinCompileErrorTracer(final TransactionStore transactionStore, final String className, final String methodName, String uri) {
        super(transactionStore, className, methodName, null, null);
        this.uri = uri;
    }

    @Override
    public void quit(Throwable throwable) {
        try {
            Throwable t = throwable;

            if (t != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[ResinCompileErrorTracer] ********************* message" + t.getMessage());
                }

                // Either branch may run, depending on whether the store already holds a root
                // tracer.
                RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;

                if (rootTracer != null) {
                    if (t.getMessage() != null) {
                        rootTracer.setErrorMessage(t.getMessage());
                    }

                    // Statuses below 500 are raised to 500, and higher ones are kept.
                    if (rootTracer.getStatus() < 500) {
                        rootTracer.setStatus(500);
                    }

                    // getTracerType resets the URL from the request args, so the JSP URI is set after it.
                    rootTracer.getTracerType();
                    rootTracer.setUrl(this.uri);

                    rootTracer.setErrorStack(StackTraceUtils.getRootCause(t).getStackTrace());

                } else {
                    // With no root, this tracer is the one reported, so it takes the error, the
                    // status and the URL itself.
                    if (t.getMessage() != null) {
                        setErrorMessage(t.getMessage());
                    }
                    if (getStatus() < 500) {
                        setStatus(500);
                    }

                    setUrl(this.uri);
                    // The prefix is the 17 characters TransactionStore.transformTracer strips when
                    // deriving a URL from a transaction name, so a uri of x gives
                    // transaction/http/x.
                    transactionName = "transaction/http/" + this.uri;
                    
                    setErrorStack(StackTraceUtils.getRootCause(t).getStackTrace());
                }
            }
        } catch (Throwable e) {
            // Failures while recording are logged at debug level and not rethrown.
            if (LOG.isDebugEnabled()) {
                LOG.debug("ResinCompileErrorTracer  : Unable to capture throwable", e);
            }
        }

    }

    @Override
    public String getComponentName() {
        return "JSP";
    }


}
