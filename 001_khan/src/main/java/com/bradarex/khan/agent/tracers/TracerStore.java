/*
 * Holds the single static bounded queue, capacity 5000, that addTracer fills and TracerService
 * drains; clean() empties it.
 */
package com.bradarex.khan.agent.tracers;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.util.concurrent.ArrayBlockingQueue;

public class TracerStore {
    private static Logger2 LOG = LoggerFactory2.getLogger();

    public static final int DEFAULT_SIZE = 5000;
    public static ArrayBlockingQueue queue = new ArrayBlockingQueue(DEFAULT_SIZE);

    static {
        if (LOG.isInfoEnabled()) {
            LOG.info("[TracerStore] TracerStore size: " + DEFAULT_SIZE);
        }
    }

    public static boolean addTracer(RootTracer tracer) {
        try {
            // add throws once the queue holds 5000 entries. The catch logs the transaction name
            // and queue size and returns false, so the tracer is dropped rather than blocking the
            // caller.
            return queue.add(tracer);
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("[TracerStore] Error add(RootTracer) in Tracer:" + tracer.getTransactionName() + ", size=" + queue.size());
            }
        }
        return false;
    }

    public static void clean() {
        queue.clear();

        if (LOG.isDebugEnabled()) {
            LOG.debug("[TracerStore] TracerStore size: " + queue.size() + " cleaned");
        }
    }

}
