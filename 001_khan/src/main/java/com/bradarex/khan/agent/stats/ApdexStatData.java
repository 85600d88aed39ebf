/*
 * Extends response-time statistics with Apdex classification. Each addApdex call first records the
 * time through the parent, which updates count, min, max and sum. It then puts the request in the
 * satisfied, tolerating or frustrated bucket. getValues builds the eight-value list, and both the
 * JSON output and toString read it by position.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public final class ApdexStatData extends ResponseTimeStatData {
    private Logger2 LOG = LoggerFactory2.getLogger();

    protected long satisfiedCount = 0;
    protected long toleratingCount = 0;
    protected long frustratedCount = 0;
    /**
     * Latency is accumulated separately and is not part of the serialized values.
     */
    protected long latency = 0;

    protected float apdexThreshold = 3000;

    public ApdexStatData() {
        try {
            // If the config lookup throws a RuntimeException, the warning is logged and the 3000
            // ms default stays in place.
            apdexThreshold = KhanAgent.getInstance().getAgentConfig().getApdexThresholdMillis();
        } catch (RuntimeException e) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("[ApdexMetric] Exception : " , e);
            }
        }
    }

    /**
     * With threshold 3000: any status of 400 or more is frustrated whatever the time; 2500 ms is
     * satisfied; 9000 ms is tolerating because it is at most 12000; 13000 ms is frustrated.
     */
    public void addApdex(int responseTime, int statusCode) {
        super.record(responseTime);

        if( statusCode >= 400) {
            frustratedCount += 1;
        } else {
            if( responseTime <= apdexThreshold) {
                satisfiedCount += 1;
            } else {
                if(responseTime > (4 * apdexThreshold)) {
                    frustratedCount += 1;
                } else {
                    toleratingCount += 1;
                }
            }
        }
    }

    public long getSatisfiedCount() {
        return satisfiedCount;
    }

    public void setSatisfiedCount(long satisfiedCount) {
        this.satisfiedCount = satisfiedCount;
    }

    public long getToleratingCount() {
        return toleratingCount;
    }

    public void setToleratingCount(long toleratingCount) {
        this.toleratingCount = toleratingCount;
    }

    public long getFrustratedCount() {
        return frustratedCount;
    }

    public void setFrustratedCount(long frustratedCount) {
        this.frustratedCount = frustratedCount;
    }

    /**
     * toleratingCount / 2.0f forces float arithmetic. For example, 6 satisfied, 2 tolerating and
     * count 10 give (6 + 1) / 10 * 100 = 70. With count 0 the division yields NaN rather than
     * throwing.
     */
    public float getApdex() {
        return ( ( satisfiedCount + ( toleratingCount / 2.0f ) ) / count ) * 100.0f;
    }

    public long getLatency() {
        return latency;
    }

    public void addLatency(long latency) {
        this.latency += latency;
    }

    protected List getValues() {
        List values = null;

        if (count < 0) {
            values = EMPTY_LIST;
        } else {

            // The order is sum, min, max, count, Apdex percent, satisfied, tolerating, frustrated,
            // and toString depends on these exact positions.
            values = Arrays.asList(responseTimeSum, minResponseTime, maxResponseTime, count, getApdex(), satisfiedCount, toleratingCount, frustratedCount);
        }
        return values;
    }

    @Override
    public void writeJSONString(Writer writer) throws IOException {
        JSONArray.writeJSONString(getValues(), writer);
    }

    @Override
    public String toString() {
        List list = getValues();
        if(list.isEmpty()) {
            return "Apdex is empty";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("responseTime=" + list.get(0))
                .append(", minRT=" + list.get(1))
                .append(", maxRT=" + list.get(2))
                .append(", count=" + list.get(3))
                .append(", Apdex=" + list.get(4))
                .append(", satisfied=" + list.get(5))
                .append(", tolerating=" + list.get(6))
                .append(", frustrated=" + list.get(7))
        ;

        return sb.toString();
    }
}
