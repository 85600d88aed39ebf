package com.bradarex.khan.agent.stats.store;

import com.bradarex.khan.agent.stats.Metric;
import com.bradarex.khan.agent.stats.MetricName;
import com.bradarex.khan.agent.stats.MetricType;

import java.util.List;

/**
 * One buffer of metrics. Implementations find or create a metric by name and type and are cleared
 * after each dispatch.
 */
public interface MetricStore {

    /**
     * ONE or TWO
     */
    public String getName();

    /**
     * Find or Create Metric
     */
    public Metric getMetric(String nameSpace, String name, MetricType metricType);

    /**
     * Find or Create Metric
     */
    public Metric getMetric(Metric metric);

    /**
     * Find or Create Metric
     */
    public Metric getMetric(MetricName metricName, MetricType metricType);

    /**
     * Get All Metrics and ApdexMetric.
     */
    public List getAllMetrics();

    /**
     * Get the Apdex metric of a name space
     */
    public Metric getApdexMetric(String nameSpace);

    public void clear();

    /**
     * Sizes of the Apdex and ordinary buckets, in that order in AbstractStatStore.
     */
    public int[] getBucketSizes();
}
