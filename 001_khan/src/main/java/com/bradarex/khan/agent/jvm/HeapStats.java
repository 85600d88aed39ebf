/*
 * Holds heap and non-heap used, committed and max sizes and writes them as a six-element JSON
 * array, or [] when heapUsed is zero. Heap values come from setHeapStats. Non-heap values come
 * from setNonHeapStats, which MetaspaceCollector calls with the Metaspace pool usage.
 */
package com.bradarex.khan.agent.jvm;

import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeapStats implements JSONStreamAware {
    public final static List EMPTY_LIST = new ArrayList(0);

    private long heapUsed = 0l;
    private long heapCommitted = 0l;
    private long heapMax = 0l;
    private long nonHeapUsed = 0l;
    private long nonHeapCommitted = 0l;
    private long nonHeapMax = 0l;

    public HeapStats() {
    }

    public void setHeapStats(long used, long committed, long max) {
        this.heapUsed = used;
        this.heapCommitted = committed;
        this.heapMax = max;
    }

    /**
     * Values are stored as given. Metaspace usage with no limit reports max as -1, and that -1
     * then appears in the output.
     */
    public void setNonHeapStats(long used, long committed, long max) {
        this.nonHeapUsed = used;
        this.nonHeapCommitted = committed;
        this.nonHeapMax = max;
    }


    /**
     * Uses the same order as writeJSONString but skips the empty check, so an unfilled object
     * gives six zeros here.
     */
    public List toList() {
        return Arrays.asList(new Number[]{heapUsed, heapCommitted, heapMax, nonHeapUsed, nonHeapCommitted, nonHeapMax});
    }

    @Override
    public void writeJSONString(Writer writer) throws IOException {
        List list = null;
        // Only heapUsed is tested, so non-heap values set on their own still produce [].
        if (heapUsed == 0l) {
            list = EMPTY_LIST;
        } else {
            list = Arrays.asList(new Number[]{heapUsed, heapCommitted, heapMax, nonHeapUsed, nonHeapCommitted, nonHeapMax});
        }
        JSONArray.writeJSONString(list, writer);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("HeapStatData{");
        sb.append("heapUsed=").append(heapUsed);
        sb.append(", heapCommitted=").append(heapCommitted);
        sb.append(", heapMax=").append(heapMax);
        sb.append(", nonHeapUsed=").append(nonHeapUsed);
        sb.append(", nonHeapCommitted=").append(nonHeapCommitted);
        sb.append(", nonHeapMax=").append(nonHeapMax);
        sb.append('}');
        return sb.toString();
    }
}
