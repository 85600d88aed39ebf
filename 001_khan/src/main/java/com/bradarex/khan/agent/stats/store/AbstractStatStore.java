/*
 * Holds one period's Metric objects, handing out existing ones or creating them on first request.
 * Lookups run without locking, and only on a miss does the synchronized findOrCreate look again
 * and create, so concurrent first requests for one key get the same Metric. Apdex requests are
 * routed by name space and the rest by MetricName, and getAllMetrics, getBucketSizes and clear
 * cover both maps.
 */
package com.bradarex.khan.agent.stats.store;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.stats.Metric;
import com.bradarex.khan.agent.stats.MetricName;
import com.bradarex.khan.agent.stats.MetricType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one period's metrics in two ConcurrentHashMaps. Ordinary metrics are keyed by
 * MetricName. Apdex metrics are keyed by name space alone, so each name space has at most one
 * Apdex metric whatever its name.
 */
public abstract class AbstractStatStore implements MetricStore {
    private Logger2 LOG = LoggerFactory2.getLogger();

    protected Map metricBucket; // key : MetricName
    protected Map apdexBucket; // key : nameSpace

    public AbstractStatStore() {
	metricBucket = new ConcurrentHashMap();
	apdexBucket = new ConcurrentHashMap();
    }

    @Override
    public abstract String getName();

    @Override
    public Metric getMetric(String nameSpace, String name, MetricType metricType) {
	return getMetric(new MetricName(nameSpace, name), metricType);
    }

    @Override
    public Metric getMetric(Metric metric) {
	return getMetric(metric.getMetricName(), metric.getMetricType());
    }

    @Override
    public Metric getMetric(MetricName metricName, MetricType metricType) {
	Metric metric = null;
	if (MetricType.APDEX.equals(metricType)) {
	    metric = (Metric) apdexBucket.get(metricName.getNameSpace());
	} else {
	    metric = (Metric) metricBucket.get(metricName);
	}

	// The lock-free read above is a fast path; the map can change before findOrCreate takes the
	// lock, which is why it looks again before creating.
	if (metric == null) {
	    metric = findOrCreate(metricName, metricType);
	    if (LOG.isDebugEnabled())
		LOG.debug("[AbtractStatStore] metric=" + metric.toString());
	}
	return metric;
    }

    @Override
    public Metric getApdexMetric(String nameSpace) {
	// Unlike getMetric, this never creates: it returns null when the name space has no Apdex
	// metric.
	return (Metric) apdexBucket.get(nameSpace);
    }

    /**
     * Within this class, creation happens only inside this synchronized method, so the re-check
     * and the put are atomic against other callers of it.
     */
    protected synchronized Metric findOrCreate(MetricName metricName, MetricType metricType) {
	Metric metric = null;

	if (MetricType.APDEX.equals(metricType)) {
	    metric = (Metric) apdexBucket.get(metricName.getNameSpace());
	    if (metric == null) {
		metric = createApdexMetric(metricName);
	    } else {
		if (LOG.isDebugEnabled())
		    LOG.debug("[AbstractStatStore] Get ApdexMetric " + metricName);
	    }
	} else {
	    metric = (Metric) metricBucket.get(metricName);
	    if (metric == null) {
		metric = createMetric(metricName, metricType);
	    } else {
		if (LOG.isDebugEnabled())
		    LOG.debug("[AbstractStatStore] Get Metric " + metric);
	    }
	}

	return metric;
    }

    protected Metric createMetric(MetricName metricName, MetricType metricType) {
	Metric metric = new Metric(metricName, metricType);
	metricBucket.put(metricName, metric);
	return metric;
    }

    protected Metric createApdexMetric(MetricName metricName) {
	Metric metric = new Metric(metricName, MetricType.APDEX);
	// Because the key is the name space, a request for ("svc", "b") after ("svc", "a") returns the
	// metric created with name "a".
	apdexBucket.put(metricName.getNameSpace(), metric);
	return metric;
    }

    @Override
    public List getAllMetrics() {
	if (LOG.isDebugEnabled()) {
	    LOG.debug("[AbstractStatStore] MetricBucket: " + metricBucket);
	    LOG.debug("[AbstractStatStore] ApdexMetricBucket: " + apdexBucket);
	}
	// Returns a new list with Apdex metrics first; later map changes do not alter it, but the
	// Metric objects in it are the live ones.
	List allList = new ArrayList(metricBucket.size() + apdexBucket.size());
	allList.addAll(apdexBucket.values());
	allList.addAll(metricBucket.values());
	return allList;
    }

    public List getMetricList() {
	List metricList = new ArrayList(metricBucket.size());
	metricList.addAll(metricBucket.values());
	return metricList;
    }

    public List getApdexMetricList() {
	List list = new ArrayList(apdexBucket.size());
	list.addAll(apdexBucket.values());
	return list;
    }

    @Override
    public void clear() {
	apdexBucket.clear();
	metricBucket.clear();

	if (LOG.isDebugEnabled()) {
	    LOG.debug("[AbstractStatStore] StatStore name=" + getName());
	}
    }

    @Override
    public int[] getBucketSizes() {
	// Index 0 holds the Apdex count and index 1 the ordinary count.
	int[] sizes = new int[2];
	sizes[0] = apdexBucket.size();
	sizes[1] = metricBucket.size();
	return sizes;
    }
}
