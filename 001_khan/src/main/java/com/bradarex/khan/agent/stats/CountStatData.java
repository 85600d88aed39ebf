/*
 * Keeps a running count, total and sum of squares of recorded int values and writes them as a
 * three-element JSON array of longs.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public class CountStatData implements StatSink {

    public long sumOfSquares = 0;
    protected int count = 0;
    protected int total = 0;

    @Override
    public void record(int value) {
        count += 1;
        total += value;
        // Casting before multiplying keeps the square in long range: 50000 * 50000 is 2.5e9, which
        // would overflow int.
        sumOfSquares += ((long) value * value);
    }

    @Override
    public void writeJSONString(Writer writer) throws IOException {
        List values = null;

        if (total < 0) {
            values = EMPTY_LIST;
        } else {
            // The order is count, total, sumOfSquares, all as longs.
            values = Arrays.asList((long) count, (long) total, sumOfSquares);
        }
        JSONArray.writeJSONString(values, writer);
    }

    @Override
    public String toString() {
        return "CountStatData [count=" + count + ", total=" + total + ", sumOfSquares=" + sumOfSquares + "]";
    }
}
