package com.bradarex.khan.agent.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

/**
 * Facts about the running JVM that decide how the agent works.
 */
public class JvmFeatures {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * True when the JVM has a Metaspace pool (Java 8 and later), so MetaspaceCollector fills the
     * non-heap figures.
     */
    public static boolean isMetaspaceCollectionEnabled() {
        return getMetaspacePool() != null;
    }

    /**
     * The memory pool named exactly "Metaspace", or null when the JVM has none.
     */
    public static MemoryPoolMXBean getMetaspacePool() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if ("Metaspace".equals(pool.getName())) {
                return pool;
            }
        }
        return null;
    }

    /**
     * The method adapters insert code at method entry and exit, which needs expanded frames.
     */
    public static boolean shouldExpandFrames() {
        return true;
    }
}
