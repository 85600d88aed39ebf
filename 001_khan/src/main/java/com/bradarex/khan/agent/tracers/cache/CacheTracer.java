/*
 * Traces an intercepted cache call as a DefaultTracer that also keeps the query string. Both quit
 * paths hand off to DefaultTracer first and then only add debug logging, and the component name is
 * fixed.
 */
package com.bradarex.khan.agent.tracers.cache;

import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.ExtendedTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class CacheTracer extends DefaultTracer implements ExtendedTracer {
    protected String query;

    public CacheTracer(TransactionStore transactionStore, String className, String methodName, String query) {
        // Target and args reach DefaultTracer as null, and the query is held only in this
        // subclass's field.
        super(transactionStore, className, methodName, null, null);
        this.query = query;
        if (LOG.isDebugEnabled()) {
            LOG.debug("CacheTracer/interceptedClz=" + className);
        }
    }

    @Override
    public void quit(int opcode, Object retVal) {
        super.quit(opcode, retVal);
        if (LOG.isDebugEnabled()) {
            LOG.debug("CacheTracer/returnValue=" + retVal);
        }
    }

    /**
     * Ends the tracer as DefaultTracer does, keeping the error, and logs the exception message at
     * debug level.
     */
    @Override
    public void quit(Throwable throwable) {
        super.quit(throwable);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[CacheTracer] quit called with exception: " + throwable.getMessage());
        }
    }

    @Override
    public String getComponentName() {
        // The same constant is returned for every cache call traced by this class.
        return "Infinispan";
    }


}
