package com.bradarex.khan.agent.util.shell;

import java.lang.management.ManagementFactory;

public class ProcessIdentifier {

    /**
     * This JVM's pid, from the runtime name "pid@host"; fallback when the name has no pid.
     */
    public static String getProcessId(String fallback) {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        if (at > 0) {
            return name.substring(0, at);
        }
        return fallback;
    }
}
