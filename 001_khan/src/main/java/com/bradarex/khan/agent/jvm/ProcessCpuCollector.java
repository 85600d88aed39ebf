/*
 * Reports process CPU use, rounded through NumberUtils.round to two places. It first asks the
 * vendor OS MXBean's getProcessCpuLoad through reflection. When that method is missing, it falls
 * back to the process's cumulative CPU time and turns its rate of change into a load spread over
 * all processors. Every call updates and returns one static ProcessCpuStats, so callers share that
 * state, and the fallback needs successive calls to measure a rate.
 */
package com.bradarex.khan.agent.jvm;

import com.bradarex.khan.agent.util.NumberUtils;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

public class ProcessCpuCollector implements Serializable {
    private static OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    /**
     * Resolved once at class load, and null when the vendor interface or method is absent; the
     * same holds for the CPU-time method below.
     */
    private static final Method processCpuLoadMethod = VendorSupport.getMethod("getProcessCpuLoad");
    private static final Method processCpuTimeMethod = VendorSupport.getMethod("getProcessCpuTime");
    /**
     * The processor count is read once and not refreshed.
     */
    private static int availableProcessors = osBean.getAvailableProcessors();

    /**
     * The single shared instance; its ValuePerSec carries the previous CPU-time sample from one
     * call to the next.
     */
    private static ProcessCpuStats processCpuStats = new ProcessCpuStats();

    public static Double getProcessCpuLoad() {
        if (processCpuLoadMethod != null) {
            try {
                return (Double) processCpuLoadMethod.invoke(osBean);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    public static Long getProcessCpuTime() {
        if (processCpuTimeMethod != null) {
            try {
                return (Long) processCpuTimeMethod.invoke(osBean);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    public static ProcessCpuStats collectProcessCpu() {
        try {
            Double processCpuLoad = getProcessCpuLoad();
            if (processCpuLoad != null) {
                // The bean reports a negative load when none is available, and such a value is
                // stored as it is.
                processCpuStats.setProcessCpu(NumberUtils.round(processCpuLoad, 2));
                return processCpuStats;
            }

            Long processCpuTime = getProcessCpuTime();
            if (processCpuTime == null) {
                // With neither source available, processCpu becomes null rather than staying at
                // its last value.
                processCpuStats.setProcessCpu(null);
                return processCpuStats;
            }

            // Fallback: derive the load from the CPU time rate (nanoseconds per second) across all processors
            processCpuStats.getCpuTimeTracker().update(System.currentTimeMillis(), processCpuTime);
            // Worked example: if getValuePerSec gives 2e9 on 4 processors, 2e9 / 1e9 = 2
            // CPU-seconds per second, and 2 / 4 = 0.5.
            double newProcessCpu = NumberUtils.round((processCpuStats.getCpuTimeTracker().getValuePerSec() / 1e9) / availableProcessors, 2);
            processCpuStats.setProcessCpu(newProcessCpu);
        } catch (Exception e) {
        }
        return processCpuStats;
    }

    @Override
    public String toString() {
        // Queries the bean afresh on each call instead of showing the stored figure.
        return "ProcessCpu{" + getProcessCpuLoad() + "}";
    }

}
