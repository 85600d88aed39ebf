/*
 * Reads the maximum and open file-descriptor counts through the vendor's Unix OS MXBean methods
 * and packs them into FileDescriptorStats. The methods are looked up once by reflection. When a
 * method is absent or a call fails, the getters return null and the stats stay at zero.
 */
package com.bradarex.khan.agent.jvm;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

public class FileDescriptorCollector {
    private static OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    /**
     * Resolved once at class load. It is null when the vendor's Unix bean class or this method
     * cannot be found.
     */
    private static final Method maxFileDescriptorCountMethod = VendorSupport.getUnixOperatingSystemMethod("getMaxFileDescriptorCount");
    private static final Method openFileDescriptorCountMethod = VendorSupport.getUnixOperatingSystemMethod("getOpenFileDescriptorCount");

    public static Long getMaxFileDescriptorCount() {
        if (maxFileDescriptorCountMethod == null) {
            return null;
        }
        try {
            return (Long) maxFileDescriptorCountMethod.invoke(osBean);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Long getOpenFileDescriptorCount() {
        if (openFileDescriptorCountMethod == null) {
            return null;
        }
        try {
            return (Long) openFileDescriptorCountMethod.invoke(osBean);
        } catch (Throwable e) {
            return null;
        }
    }

    public static FileDescriptorStats collectFileDescriptors() {
        FileDescriptorStats stat = new FileDescriptorStats();
        try {
            Long max = getMaxFileDescriptorCount();
            // With no maximum, the open count is not read at all, and the zeroed stats serialize
            // as [].
            if (max == null) {
                return stat;
            } else {
                stat.setMaxFileDescriptorCount(max);
                // If the open count comes back null, unboxing it for the long setter throws
                // NullPointerException. That is caught below, leaving max set and open at zero,
                // which still serializes as [].
                stat.setOpenFileDescriptorCount(getOpenFileDescriptorCount());
            }
        } catch (Exception e) {
        }
        return stat;
    }

}
