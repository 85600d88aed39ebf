/*
 * Builds one instance-wide Apdex metric for a store. It sums the counts, response times and
 * latencies of the store's per-name-space Apdex metrics and takes their overall minimum and
 * maximum response time. The dispatcher calls construct on the store it has just swapped out,
 * before sending it.
 */
package com.bradarex.khan.agent.stats.store;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.stats.ApdexStatData;
import com.bradarex.khan.agent.stats.Metric;
import com.bradarex.khan.agent.stats.MetricName;
import com.bradarex.khan.agent.stats.MetricType;

import java.util.Iterator;
import java.util.List;

public class InstanceMetricConstructor {
	private static Logger2 LOG = LoggerFactory2.getLogger();

	/**
     * Aggregates the apdex metrics of the store into the instance apdex metric.
     */
    public static MetricStore construct(MetricStore mStore) {
    	// The store must be an AbstractStatStore, since the per-name-space list comes from
    	// getApdexMetricList; other implementations fail with ClassCastException.
    	AbstractStatStore metricStore = (AbstractStatStore) mStore;
    	updateApdexMetric(metricStore);
	return metricStore;
    }

    private static AbstractStatStore updateApdexMetric(AbstractStatStore metricStore) {
	    // The list is a snapshot taken before the instance metric is fetched, so an instance
	    // metric created below is not summed into itself.
	    List apdexMetricList = metricStore.getApdexMetricList();
	    // With no Apdex metrics, the instance metric is not created, so the store's output has no
	    // instance Apdex entry.
	    if (apdexMetricList.isEmpty()) {
	    	return metricStore;
	    }

	    Metric metric = metricStore.getMetric(new Metric(new MetricName("", "apdex"), MetricType.APDEX));
	    ApdexStatData apdexStatData = metric.getApdexStatData();
	
	    long responseTimeSum = 0;
	    // The minimum starts at Long.MAX_VALUE and the maximum at 0, so the first metric sets
	    // both; minimums of 40 and 25 give 25.
	    long minResponseTime = Long.MAX_VALUE;
	    long maxResponseTime = 0;
	    long satisfiedCount = 0;
	    long toleratingCount = 0;
	    long frustratedCount = 0;
	    long count = 0;
	    long latency = 0;
	    for (Iterator iterator = apdexMetricList.iterator(); iterator.hasNext();) {
	    	Metric nameSpaceMetric = (Metric) iterator.next();
	    	ApdexStatData nameSpaceApdex = nameSpaceMetric.getApdexStatData();
	    	
	    	responseTimeSum += nameSpaceApdex.getResponseTimeSum();
	    	minResponseTime = minResponseTime > nameSpaceApdex.getMinResponseTime() ? nameSpaceApdex.getMinResponseTime() : minResponseTime;
	    	maxResponseTime = maxResponseTime > nameSpaceApdex.getMaxResponseTime() ? maxResponseTime : nameSpaceApdex.getMaxResponseTime();  
	    	
	    	satisfiedCount += nameSpaceApdex.getSatisfiedCount();
	    	toleratingCount += nameSpaceApdex.getToleratingCount();
	    	frustratedCount += nameSpaceApdex.getFrustratedCount();
	    	count += nameSpaceApdex.getCount();
	    	latency += nameSpaceApdex.getLatency();
	    }
	    apdexStatData.setSatisfiedCount(satisfiedCount);
	    apdexStatData.setToleratingCount(toleratingCount);
	    apdexStatData.setFrustratedCount(frustratedCount);
	    apdexStatData.addResponseTime(responseTimeSum);
	    apdexStatData.setMinResponseTime(minResponseTime);
	    apdexStatData.setMaxResponseTime(maxResponseTime);
	    apdexStatData.setCount(count);
	    apdexStatData.addLatency(latency);
	    
	    if(LOG.isDebugEnabled()) LOG.debug("[InstanceMetricConstructor] Instance Apdex Metric updated / MetricStore :" + metricStore.getName());
	    
	    return metricStore;
    }
}
