package com.bradarex.khan.agent.stats;

/**
 * Kind of a metric, which decides its stat sink. The display name is the metric name sent to the
 * collector.
 */
public enum MetricType {
    APDEX("apdex"),
    RESPONSE_TIME("response_time"),
    RESPONSE_STATUS("response_status");

    private final String displayName;

    MetricType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
