/*
 * Holds three class-loading counters and writes them as a JSON array [loaded, totalLoaded,
 * unloaded]. When the total is zero, which is the state left if the collector could not read the
 * MXBean, it writes an empty array instead.
 */
package com.bradarex.khan.agent.jvm;

import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClassLoadingStats implements JSONStreamAware {
    /**
     * One list instance is shared by every ClassLoadingStats for the no-data case.
     */
    public final static List EMPTY_LIST = new ArrayList(0);

    private long loadedClassCount = 0l;
    private long totalLoadedClassCount = 0l;
    private long unloadedClassCount = 0l;

    public ClassLoadingStats() {
    }

    public long getLoadedClassCount() {
        return loadedClassCount;
    }

    public void setLoadedClassCount(long loadedClassCount) {
        this.loadedClassCount = loadedClassCount;
    }

    public long getTotalLoadedClassCount() {
        return totalLoadedClassCount;
    }

    public void setTotalLoadedClassCount(long totalLoadedClassCount) {
        this.totalLoadedClassCount = totalLoadedClassCount;
    }

    public long getUnloadedClassCount() {
        return unloadedClassCount;
    }

    public void setUnloadedClassCount(long unloadedClassCount) {
        this.unloadedClassCount = unloadedClassCount;
    }

    @Override
    public void writeJSONString(Writer writer) throws IOException {
        List list = null;
        // A running JVM has always loaded some classes, so a zero total marks stats that were
        // never filled. The server then receives [] rather than [0,0,0].
        if (totalLoadedClassCount == 0l) {
            list = EMPTY_LIST;
        } else {
            // The output order is fixed at loaded, total loaded, unloaded.
            list = Arrays.asList(new Number[]{loadedClassCount, totalLoadedClassCount, unloadedClassCount});
        }
        JSONArray.writeJSONString(list, writer);
    }
}
