package com.bradarex.khan.agent.jvm.dump;

import com.bradarex.khan.agent.thread.ThreadInspector;

/**
 * Thread dump taken inside the JVM, for when jstack cannot be run.
 */
public class ThreadDumpUtils {

    public static String dumpAllThreads() {
        ThreadInspector inspector = new ThreadInspector();
        StringBuilder sb = new StringBuilder("Full thread dump " + System.getProperty("java.vm.name") + ":\n\n");
        for (Thread thread : inspector.getAllThreads()) {
            // the array has trailing empty slots
            if (thread != null) {
                sb.append(inspector.dumpThread(thread));
            }
        }
        return sb.toString();
    }
}
