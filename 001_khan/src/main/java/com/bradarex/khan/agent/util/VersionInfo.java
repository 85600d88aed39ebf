/*
 * Reads build metadata (version, release version, build number, build timestamp) from a classpath
 * properties resource and exposes it through static accessors. getInstance must run first: it
 * creates the singleton and fills versionProperties, which every accessor below reads. The
 * timestamp property holds epoch milliseconds as text, which formatTimestamp renders with the
 * shared formatter and parseTimestamp turns into a Date.
 */
package com.bradarex.khan.agent.util;

import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class VersionInfo {
    /**
     * Formats in the JVM default time zone; formatTimestamp locks on this shared instance.
     */
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected static VersionInfo instance = null;

    /**
     * Stays null until getInstance has run, so calling any static getter before that dereferences
     * null.
     */
    protected static Properties versionProperties = null;

    public VersionInfo() {
    }

    
    public static VersionInfo getInstance() {
        if (instance == null) {
            InputStream is = null;
            try {
                // The instance is assigned before loading, so if load throws an IOException later
                // calls still see a non-null instance and never reload.
                instance = new VersionInfo();
                is = Thread.currentThread().getContextClassLoader()
                        .getResourceAsStream("khan.monitoring.version.properties");
                versionProperties = new Properties();
                versionProperties.load(is);
            } catch (IOException e) {
                LoggerFactory2.getLogger().error("getInstance", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return instance;
    }

    
    public static String formatTimestamp(String timestamp) {
        // The text must be decimal milliseconds since the epoch: "1000" is one second after it,
        // while null or non-digit text makes parseLong throw NumberFormatException.
        Date date = new Date(Long.parseLong(timestamp));
        // SimpleDateFormat is not thread-safe, so callers share it one at a time.
        synchronized (simpleDateFormat) {
            return simpleDateFormat.format(date);
        }
    }

    
    public static Date parseTimestamp(String timestamp) {
        return new Date(Long.parseLong(timestamp));
    }

    
    public static String getVersion() {
        StringBuffer sb = new StringBuffer();

        // A missing version or build key prints as "null", but a missing timestamp makes
        // formatTimestamp throw.
        sb.append("Version : " + versionProperties.getProperty("khan.monitoring.version") + ", ");
        sb.append("Build : " + versionProperties.getProperty("buildNumber") + ", ");
        sb.append("Time : " + formatTimestamp(versionProperties.getProperty("timestamp")));

        return sb.toString();
    }

    
    public static String getMonitoringVersion() {
        return versionProperties.getProperty("khan.monitoring.version");
    }

    public static String getReleaseVersion() {
        return versionProperties.getProperty("khan.monitoring.release.version");

    }

    
    public static String getBuildNumber() {
        return versionProperties.getProperty("buildNumber");
    }

    
    public static Date getBuildTime() {
        return parseTimestamp(versionProperties.getProperty("timestamp"));
    }

    
    public static String getBuildTimeString() {
        return formatTimestamp(versionProperties.getProperty("timestamp"));
    }
}
