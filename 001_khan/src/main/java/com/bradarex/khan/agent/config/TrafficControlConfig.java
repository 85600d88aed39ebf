/*
 * Holds a URI prefix and a count limit. A URI matches when it starts with the prefix, and
 * exceedsMaxCount is true only for a matching URI whose count is above the limit.
 */
package com.bradarex.khan.agent.config;

import java.io.Serializable;

public class TrafficControlConfig implements Serializable {

    private String pattern;
    private int maxCount = Integer.MAX_VALUE;

    public TrafficControlConfig(String pattern, int max) {
        setPattern(pattern);
        this.maxCount = max;
    }

    public boolean matchesPattern(String uri) {
        if (uri.startsWith(this.pattern)) {
            return true;
        }
        return false;
    }

    public boolean exceedsMaxCount(String uri, int count) {
        if (uri.startsWith(this.pattern)) {
            // Strictly greater: with maxCount 10, a count of 10 gives false and a count of 11
            // gives true.
            if (count > maxCount) {
                return true;
            }
        }
        return false;
    }


    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        // Every ".*" is removed, so "/api/.*" becomes the plain prefix "/api/". A null pattern
        // throws NullPointerException here, including when it comes through the constructor.
        pattern = pattern.replaceAll("\\.\\*", "");
        this.pattern = pattern;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TrafficControlConfig{");
        sb.append("pattern=").append(pattern);
        sb.append(", maxCount=").append(maxCount);
        sb.append('}');
        return sb.toString();
    }
}
