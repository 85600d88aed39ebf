/*
 * Accumulates response-time samples: count, total, sum of squares, minimum, maximum and a separate
 * running sum. It writes them as a six-element JSON array. ApdexStatData builds on this class and
 * reuses record and the protected fields.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ResponseTimeStatData implements StatSink {
    
    public long count = 0;
    public long total = 0;
    public long sumOfSquares = 0;
    /**
     * Starts at 1 and is changed nowhere in this class; only toString reports it.
     */
    public AtomicInteger actualCount = new AtomicInteger(1);

    protected long responseTimeSum = 0;
    protected long minResponseTime = 0;
    protected long maxResponseTime = 0;

    @Override
    public void record(int responseTime) {
        // The first sample sets the minimum directly, because the initial 0 would otherwise stay
        // the minimum forever. For samples 120, 80, 200, min becomes 80 and max becomes 200.
        if (count > 0) {
            minResponseTime = Math.min(responseTime, minResponseTime);
        } else {
            minResponseTime = responseTime;
        }
        maxResponseTime = Math.max(responseTime, maxResponseTime);

        count += 1;
        total += responseTime;
        // The long cast keeps large squares from overflowing int.
        sumOfSquares += ((long) responseTime * responseTime);

        // accumulate response time sum
        addResponseTime(responseTime);
    }

    /**
     * record feeds this, so responseTimeSum matches total unless addResponseTime is also called
     * directly. A direct call adds time without touching count.
     */
    public void addResponseTime(long responseTime) {
        responseTimeSum += responseTime;
    }

    public long getResponseTimeSum() {
        return responseTimeSum;
    }

    public long getMinResponseTime() {
        return minResponseTime;
    }

    public long getMaxResponseTime() {
        return maxResponseTime;
    }

    public void setMaxResponseTime(long maxResponseTime) {
        this.maxResponseTime = maxResponseTime;
    }

    public void setMinResponseTime(long minResponseTime) {
        this.minResponseTime = minResponseTime;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    @Override
    public void writeJSONString(Writer writer) throws IOException {
        List values = null;
        if (count < 0) {
            values = EMPTY_LIST;
        } else {
            // The order is sum, min, max, count, total, sumOfSquares.
            values = Arrays.asList(responseTimeSum, minResponseTime, maxResponseTime, count, total, sumOfSquares);
        }
        JSONArray.writeJSONString(values, writer);
    }

    @Override
    public String toString() {
        return "ResponseTimeStatData [responseTime=" + responseTimeSum
                + ", minRT=" + minResponseTime
                + ", maxRT=" + maxResponseTime
                + ", count=" + count
                + ", total=" + total
                + ", sumOfSquares=" + sumOfSquares
                + ", actualCount=" + actualCount + "]";
    }
}
