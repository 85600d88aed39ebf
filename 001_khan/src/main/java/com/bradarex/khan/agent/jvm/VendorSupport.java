/*
 * Picks which vendor's extended OS MXBean interface to use, based on the java.vendor property. It
 * then looks up no-argument methods on that interface by name, for callers that invoke them
 * reflectively. Any lookup failure returns null, which callers treat as the feature being absent.
 */
package com.bradarex.khan.agent.jvm;

import java.lang.reflect.Method;

public class VendorSupport {
    /**
     * Null until detectVendor first runs, then reused by later calls.
     */
    public static String vendor = null;

    public static String detectVendor() {
        if (vendor == null) {
            // The value is upper-cased so that a lowercase "ibm" prefix also matches. Any vendor
            // string not starting with IBM is treated as "ORCL".
            String vendorName = System.getProperty("java.vendor").toUpperCase();

            if (vendorName.startsWith("IBM")) {
                vendor = "IBM";
            } else {
                vendor = "ORCL";
            }
        }
        return vendor;
    }

    /**
     * Find specific method from OperatingSystemMXBean.
     */
    public static Method getMethod(String methodName) {
        try {
            if (VendorSupport.detectVendor().equals("ORCL")) {
                // Only a public method with no parameters is found. The returned Method is later
                // invoked on the platform OS bean.
                return Class.forName("com.sun.management.OperatingSystemMXBean").getMethod(methodName);
            } else {
                return Class.forName("com.ibm.lang.management.OperatingSystemMXBean").getMethod(methodName);
            }
        } catch (Throwable t) {
            // Catching Throwable also covers class-loading errors, so a runtime without these
            // interfaces gets null instead of failing.
            return null;
        }
    }

    /**
     * Find specific method from UnixOperatingSystemMXBean.
     */
    public static Method getUnixOperatingSystemMethod(String methodName) {
        try {
            if (VendorSupport.detectVendor().equals("ORCL")) {
                return Class.forName("com.sun.management.UnixOperatingSystemMXBean").getMethod(methodName);
            } else {
                return Class.forName("com.ibm.lang.management.UnixOperatingSystemMXBean").getMethod(methodName);
            }
        } catch (Throwable t) {
            return null;
        }
    }

}
