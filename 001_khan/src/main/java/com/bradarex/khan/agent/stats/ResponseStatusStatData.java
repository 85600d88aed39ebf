/*
 * Counts recorded HTTP status codes into four class buckets plus a total. It writes them as a
 * five-element JSON array of longs.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public class ResponseStatusStatData implements StatSink {

    protected int status200Count = 0;
    protected int status300Count = 0;
    protected int status400Count = 0;
    protected int status500Count = 0;
    protected int total = 0;

    @Override
    public void record(int statusCode) {
        // Checks run from the highest bound down, so each code lands in the first class it
        // reaches: 503 goes to 500, 404 to 400, 302 to 300, and 201 or any lower code to 200.
        if(statusCode >= 500) {
            status500Count += 1;
        } else if(statusCode >= 400) {
            status400Count += 1;
        } else if(statusCode >= 300) {
            status300Count += 1;
        } else {
            status200Count += 1;
        }

        // The total is bumped for every call, so it always equals the sum of the four buckets.
        total += 1;
    }

    @Override
    public void writeJSONString(Writer writer) throws IOException {
        List values = null;
        if (total < 0) {
            values = EMPTY_LIST;
        } else {
            // The order is 2xx, 3xx, 4xx, 5xx, total.
            values = Arrays.asList((long) status200Count, (long) status300Count, (long) status400Count, (long) status500Count, (long) total);
        }
        JSONArray.writeJSONString(values, writer);
    }

    @Override
    public String toString() {
        return "ResponseStatusStatData [status200=" + status200Count + ", status300=" + status300Count +
                ", status400=" + status400Count + ", status500=" + status500Count +
                ", total=" + total + "]";
    }
}
