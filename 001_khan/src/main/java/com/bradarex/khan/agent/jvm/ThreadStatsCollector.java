/*
 * Snapshots all live thread ids, fetches each thread's info and counts the threads by state into a
 * new ThreadStats. It then adds the deadlocked count from DeadlockCounter.
 */
package com.bradarex.khan.agent.jvm;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadStatsCollector {

    public static ThreadStats collectThreadStats() {
        ThreadStats stats = new ThreadStats();
        // An exception returns whatever was counted up to that point.
        try {
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            if (threadMXBean != null) {
                // getThreadInfo with ids alone fetches no stack frames, which keeps the call
                // cheap.
                ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds());
                for (ThreadInfo threadInfo : threadInfos) {
                    // threads that ended after the id snapshot have no info
                    if (threadInfo == null) {
                        continue;
                    }
                    Thread.State state = threadInfo.getThreadState();
                    // Every Thread.State value is listed, so each non-null info increments exactly
                    // one counter.
                    if (state == Thread.State.NEW) {
                        stats.incrementNewThreadCount();
                    } else if (state == Thread.State.BLOCKED) {
                        stats.incrementBlockedThreadCount();
                    } else if (state == Thread.State.RUNNABLE) {
                        stats.incrementRunnableThreadCount();
                    } else if (state == Thread.State.TERMINATED) {
                        stats.incrementTerminatedThreadCount();
                    } else if (state == Thread.State.TIMED_WAITING) {
                        stats.incrementTimedWaitingThreadCount();
                    } else if (state == Thread.State.WAITING) {
                        stats.incrementWaitingThreadCount();
                    }
                }

                // This is a separate query at a later moment, so it may not agree exactly with the
                // state snapshot above.
                stats.setDeadlockedThreadCount(DeadlockCounter.countDeadlockedThreads());
            }
        } catch (Exception e) {
        }

        return stats;
    }

}
