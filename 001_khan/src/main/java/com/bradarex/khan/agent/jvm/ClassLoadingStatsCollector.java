/*
 * Fills a new ClassLoadingStats from the platform class-loading MXBean and returns it even if
 * reading fails.
 */
package com.bradarex.khan.agent.jvm;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

public class ClassLoadingStatsCollector {
    public static ClassLoadingStats createClassLoadingStats() {
        ClassLoadingStats stat = new ClassLoadingStats();

        // An exception stops the setters partway. If the total was not set yet, the object
        // serializes as [] even when the loaded count was set.
        try {
            ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
            stat.setLoadedClassCount(classLoadingMXBean.getLoadedClassCount());
            stat.setTotalLoadedClassCount(classLoadingMXBean.getTotalLoadedClassCount());
            stat.setUnloadedClassCount(classLoadingMXBean.getUnloadedClassCount());
        } catch (Exception e) {
        }

        return stat;
    }
}
