package com.bradarex.khan.agent.util;

import java.util.regex.Pattern;

/**
 * Tells a host name or IP literal from other text (which getKhanServerUrl reads as Base64).
 */
public class HostValidator {

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f]{0,4}(:[0-9A-Fa-f]{0,4}){2,7}");

    // RFC 1123 labels: letters, digits and inner hyphens, at most 63 characters each
    private static final Pattern HOST_NAME = Pattern.compile("(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");

    public static boolean isValid(String host) {
        if (host == null) {
            return false;
        }
        return IPV4.matcher(host).matches() || IPV6.matcher(host).matches() || HOST_NAME.matcher(host).matches();
    }
}
