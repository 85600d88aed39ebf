/*
 * Holds one application's session figures and serializes them as a JSON array in the order
 * appName, active count, total count, memory size. The three counts start at zero, but the setters
 * must not be given null, because writeJSONString unboxes each count.
 */
package com.bradarex.khan.agent.session;

import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SessionStat implements Serializable, JSONStreamAware {

    public static final List EMPTY_LIST = new ArrayList(0);

    private String appName;
    private Long activeSessionCount;
    private Long totalSessionCount;
    private Long memorySize;

    /**
     * Zero defaults let a stat with only appName set still serialize.
     */
    public SessionStat() {
        activeSessionCount = 0L;
        totalSessionCount = 0L;
        memorySize = 0L;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Long getActiveSessionCount() {
        return activeSessionCount;
    }

    public void setActiveSessionCount(Long activeSessionCount) {
        this.activeSessionCount = activeSessionCount;
    }

    public Long getTotalSessionCount() {
        return totalSessionCount;
    }

    public void setTotalSessionCount(Long totalSessionCount) {
        this.totalSessionCount = totalSessionCount;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // The output is a positional array, not an object, so field order here is the format. For
        // example, an app "/" with 3 active, 10 total and 2048 bytes of memory is written as
        // ["/",3,10,2048].
        JSONArray.writeJSONString(Arrays.asList(
                appName,
                Long.valueOf(activeSessionCount.longValue()),
                Long.valueOf(totalSessionCount.longValue()),
                Long.valueOf(memorySize.longValue())
        ), out);
    }
}
