package com.bradarex.khan.agent.tracers;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * Called, through BootBridge, by the code InstrumentingClassVisitor weaves into traced methods.
 * Nothing thrown here reaches the application.
 */
public final class TracerBridge {

    private static Logger2 LOG = LoggerFactory2.getLogger();

    /**
     * Set while this thread runs agent code from here. Application methods that an interceptor or
     * tracer calls back into (toString, getters ...) are then not traced again.
     */
    private static final ThreadLocal<Boolean> BUSY = new ThreadLocal<Boolean>();

    /**
     * Method entry. Returns the open tracer, or null when nothing is traced; the woven code keeps it
     * in a local and hands it back to exit or exitWithError.
     */
    public static Object enter(String interceptorKey, String className, String methodName, Object object, Object[] args) {
        if (BUSY.get() != null) {
            return null;
        }
        BUSY.set(Boolean.TRUE);
        try {
            TransactionStore store = TransactionStore.TRANSACTION_BOOK.get();
            TracerProcessor processor = new TracerProcessor();
            Tracer tracer = processor.createTracer(store, interceptorKey, className, methodName, object, args);
            return store.transformTracer(tracer, processor);
        } catch (Throwable t) {
            if (LOG.isWarnEnabled()) LOG.warn("[TracerBridge] enter " + className + "." + methodName, t);
            return null;
        } finally {
            BUSY.remove();
        }
    }

    /**
     * Normal exit. returnValue is boxed, null for void methods and constructors.
     */
    public static void exit(Object returnValue, int opcode, Object tracer) {
        close((Tracer) tracer, opcode, returnValue, null);
    }

    /**
     * Exceptional exit. The woven code rethrows the same throwable afterwards.
     */
    public static void exitWithError(Throwable throwable, Object tracer) {
        close((Tracer) tracer, 0, null, throwable);
    }

    private static void close(Tracer tracer, int opcode, Object returnValue, Throwable throwable) {
        if (tracer == null || BUSY.get() != null) {
            return;
        }
        BUSY.set(Boolean.TRUE);
        try {
            try {
                if (throwable == null) {
                    tracer.quit(opcode, returnValue);
                } else {
                    tracer.quit(throwable);
                }
            } catch (Throwable t) {
                if (LOG.isWarnEnabled()) LOG.warn("[TracerBridge] quit " + tracer, t);
            }
            // The tracer is popped even when quit failed, so its parent becomes the open one again.
            TransactionStore.TRANSACTION_BOOK.get().cleanAndUpdate(tracer);
        } catch (Throwable t) {
            if (LOG.isWarnEnabled()) LOG.warn("[TracerBridge] cleanAndUpdate " + tracer, t);
        } finally {
            BUSY.remove();
        }
    }
}
