/*
 * Asks the JVM for a full garbage collection through System.gc, logging at debug level first.
 */
package com.bradarex.khan.agent.jvm;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

public class GcRunner {

    private static Logger2 LOG = LoggerFactory2.getLogger();

    public static void runFullGc() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("JavaGC **** run FullGC()");
            LOG.debug("Java GC *** RUN FullGC()");
        }
        // System.gc is only a request: the JVM may ignore it, for example when started with
        // -XX:+DisableExplicitGC.
        System.gc();
    }

}
