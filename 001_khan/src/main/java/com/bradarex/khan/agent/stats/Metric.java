/*
 * Pairs a MetricName with a StatSink and routes recorded values to that sink. Which sink is used
 * follows from the MetricType. The typed record methods check the metric's own type and do nothing
 * when it differs, so callers may send every kind of value to every metric. The typed getters and
 * addLatency cast the sink unchecked. writeJSONString emits the name object followed by the sink's
 * own array.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Metric implements JSONStreamAware {
    private Logger2 LOG = LoggerFactory2.getLogger();

    protected MetricName metricName;
    protected MetricType metricType;    // Apdex, Response Time or Response Status
    protected StatSink statData;

    public Metric() {
    }

    /**
     * Each of the three known types gets its matching sink. Any other type leaves statData null.
     */
    public Metric(MetricName metricName, MetricType metricType) {
        this.metricName = metricName;
        this.metricType = metricType;

        if(metricType == MetricType.APDEX) {
            statData = new ApdexStatData();
        } else if(metricType == MetricType.RESPONSE_TIME) {
            statData = new ResponseTimeStatData();
        } else if(metricType == MetricType.RESPONSE_STATUS) {
            statData = new ResponseStatusStatData();
        }
    }

    /**
     * This is the only way to attach a CountStatData, since the two-argument constructor never
     * creates one.
     */
    public Metric(MetricName metricName, StatSink statData, MetricType metricType) {
        this.metricName = metricName;
        this.statData = statData;
        this.metricType = metricType;
    }

    /**
     * Calls on a metric of another type are ignored after the debug log line.
     */
    public void recordResponseTime(int value) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("********** recordResponsetimeData/metricType=" + metricType);
        }
        if (metricType == MetricType.RESPONSE_TIME) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Metric] Recording response time : metric=" + metricName + ", value=" + value);
            }
            ResponseTimeStatData responseTimeStatData = (ResponseTimeStatData) statData;
            responseTimeStatData.record(value);
        }
    }

    public void recordResponseStatus(int value) {
        if (metricType == MetricType.RESPONSE_STATUS) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Metric] Recording response status : metric=" + metricName + ", value=" + value);
            }
            ResponseStatusStatData responseStatusStatData = (ResponseStatusStatData) statData;
            responseStatusStatData.record(value);
        }
    }

    public void recordApdex(int responseTime, int status) {
        if (metricType == MetricType.APDEX) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Metric] Recording apdex : metric=" + metricName + ", value=" + responseTime + ", status=" + status);
            }
            ApdexStatData apdexStatData = (ApdexStatData) statData;
            apdexStatData.addApdex(responseTime, status);
        }
    }

    /**
     * There is no type check here. A sink that is not ApdexStatData throws ClassCastException.
     */
    public void addLatency(int value) {
        ApdexStatData apdexStatData = (ApdexStatData) statData;
        apdexStatData.addLatency(value);
    }

    /**
     * Each getter casts without checking and throws ClassCastException on a mismatched sink.
     * getResponseTimeStatData also works for Apdex metrics, because ApdexStatData extends
     * ResponseTimeStatData.
     */
    public CountStatData getCountStatData() {
        return (CountStatData) statData;
    }

    public ResponseStatusStatData getResponseStatusStatData() {
        return (ResponseStatusStatData) statData;
    }

    public ResponseTimeStatData getResponseTimeStatData() {
        return (ResponseTimeStatData) statData;
    }

    public ApdexStatData getApdexStatData() {
        return (ApdexStatData) statData;
    }

    public String getNameSpace() {
        return this.metricName.getNameSpace();
    }

    public String getName() {
        return this.metricName.getName();
    }

    public MetricName getMetricName() {
        return metricName;
    }

    public MetricType getMetricType() {
        return metricType;
    }

    @Override
    public void writeJSONString(Writer writer) {
        // Output shape is [{"name":…,"ns":…}, […stats…]]. The write error is rethrown unchecked
        // because this override declares no IOException.
        List rootList = new ArrayList();
        rootList.add(this.metricName);
        rootList.add(this.statData);
        try {
            JSONArray.writeJSONString(rootList, writer);
        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nMetricName=").append(metricName);
        sb.append(",\nType=").append(metricType);
        sb.append(",\nData=").append(statData);
        sb.append("\n");
        
        return sb.toString();
    }
}
