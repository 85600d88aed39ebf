/*
 * Counts response times into the three Apdex buckets against a threshold T read from the agent
 * config. A time up to T is satisfied, above 4T is frustrated, and anything between is tolerating.
 * The counts are written to JSON as a three-element array in that order.
 */
package com.bradarex.khan.agent.transaction;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class ApdexCounter implements JSONStreamAware {
    private int satisfied = 0; //Satisfaction = the total number of satisfied responses(satisfied)
    private int tolerating = 0; //Tolerance = the total number of tolerating responses(tolerated)
    private int frustrated = 0; //Frustration = the total number of frustrated responses
    /**
     * The 3000 default is always replaced by the constructor's config value.
     */
    private float apdexThreshold = 3000.0f;

    public ApdexCounter() {
        // Requires KhanAgent's instance and config to be available when the counter is created.
        apdexThreshold = KhanAgent.getInstance().getAgentConfig().getApdexThresholdMillis();
    }

    public void record(int responseTime) {
        // The int response time is promoted to float for the comparison. With T = 500, a time of
        // 500 is satisfied, 1500 is tolerating and 2001 is frustrated.
        if (responseTime <= apdexThreshold) {
            satisfied++;
        } else if (responseTime > (apdexThreshold * 4)) {
            frustrated++;
        } else {
            tolerating++;
        }
    }

    public int getSatisfied() {
        return satisfied;
    }

    public void setSatisfied(int satisfied) {
        this.satisfied = satisfied;
    }

    public int getTolerating() {
        return tolerating;
    }

    public void setTolerating(int tolerating) {
        this.tolerating = tolerating;
    }

    public int getFrustrated() {
        return frustrated;
    }

    public void setFrustrated(int frustrated) {
        this.frustrated = frustrated;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // Array positions carry the meaning: satisfied, then tolerating, then frustrated.
        JSONArray.writeJSONString(Arrays.asList(getSatisfied(), getTolerating(),getFrustrated()), out);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ActiveTransactionData{");
        sb.append("satisfied=").append(satisfied);
        sb.append(", tolerating=").append(tolerating);
        sb.append(", frustrated=").append(frustrated);
        sb.append('}');
        return sb.toString();
    }
}
