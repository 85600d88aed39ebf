/*
 * A DefaultTracer for file operations that keeps the file name it was given and reports its
 * component as File. Normal exits go through the parent's quit.
 */
package com.bradarex.khan.agent.tracers.file;

import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.ExtendedTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class FileTracer extends DefaultTracer implements ExtendedTracer {
    protected String fileName;

    public FileTracer(TransactionStore transactionStore,
                      String interceptedClassName, String interceptedMethodName, String fileName) {
        super(transactionStore, interceptedClassName, interceptedMethodName, null, null);
        this.fileName = fileName;
    }

    @Override
    public void quit(int status, Object returnValue) {
        super.quit(status, returnValue);
    }

    /**
     * Does not call super.quit, so an exception exit only writes a debug log.
     */
    @Override
    public void quit(Throwable throwable) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("[FileTracer] quit with exception: " + throwable.getMessage());
        }
    }

    @Override
    public String getComponentName() {
        return "File";
    }

}
