/*
 * Counts the threads that the JVM reports as deadlocked.
 */
package com.bradarex.khan.agent.jvm;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class DeadlockCounter {

    public static int countDeadlockedThreads() {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        long[] ids = bean.findDeadlockedThreads();
        // findDeadlockedThreads returns null, not an empty array, when no thread is deadlocked.
        if (ids == null) {
            return 0;
        }
        return ids.length;
    }
}
