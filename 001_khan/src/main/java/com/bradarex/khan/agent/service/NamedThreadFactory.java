/*
 * Creates threads named prefix-pool-thread-n with a fixed daemon setting and normal priority.
 */
package com.bradarex.khan.agent.service;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    /**
     * The pool number is static, so it counts factories across the JVM. The first factory built
     * with prefix "worker" names its threads worker-1-thread-1, worker-1-thread-2, and so on, and
     * a second factory continues with 2.
     */
    final static AtomicInteger poolNumber = new AtomicInteger(1);
    final AtomicInteger threadNumber = new AtomicInteger(1);
    final String namePrefix;
    final boolean daemon;

    public NamedThreadFactory(String prefix) {
        this(prefix, false);
    }

    public NamedThreadFactory(String prefix, boolean daemon) {
        if (prefix == null) {
            prefix = "worker";
        }
        namePrefix = prefix + "-" + poolNumber.getAndIncrement() + "-thread-";
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        // Resets any priority inherited from the creating thread.
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }

        return thread;
    }
}
