/*
 * Snapshot of a transaction still running on a thread, written as a JSON object. It holds thread
 * identity, URL, start time, a caller-set current time, state, a stack string, an optional trace,
 * and the last SQL query with its parameters. CPU time is measured through the platform
 * ThreadMXBean as the difference from a baseline read at construction. Duration is current minus
 * start, floored at 0.
 */
package com.bradarex.khan.agent.transaction;

import com.bradarex.khan.agent.org.json.simple.JSONObject;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;
import com.bradarex.khan.agent.tracers.db.BoundedStringList;
import com.bradarex.khan.agent.util.HexUtils;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ActiveTransaction implements JSONStreamAware {
    private long threadId;
    private String threadName;
    private String url;
    private long startTime;
    private long currentTime;
    private long startCpuTime;
    /**
     * Remains -1 when thread CPU timing is unsupported or disabled, and that -1 is what getCpuTime
     * returns.
     */
    private long cpuTime = -1;
    private String state;
    private String stack = "";
    private Object obj;

    private TransactionTrace trace = null;
    private String lastQuery = null;
    private BoundedStringList lastSqlParam = null;

    /**
     * Obtained from ManagementFactory for every instance, including those built with the
     * no-argument constructor.
     */
    ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();

    public ActiveTransaction() {

    }

    public ActiveTransaction(long threadId, String threadName, String url, long startTime, Object obj) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.url = url;
        this.startTime = startTime;
        this.obj = obj;
        // The baseline is read only when CPU timing is enabled now. If it is enabled later,
        // startCpuTime stays 0 and getCpuTime reports the thread's total CPU time.
        if (isThreadCpuTimeEnabled()) {
            startCpuTime = threadMxBean.getThreadCpuTime(threadId);
        }
    }


    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCurrent(long current) {
        this.currentTime = current;
    }

    public long getCurrent() {
        return currentTime;
    }

    /**
     * Recomputed on every call, in nanoseconds, from the live thread's counter minus the baseline.
     */
    public long getCpuTime() {
        if (isThreadCpuTimeEnabled()) {
            cpuTime = threadMxBean.getThreadCpuTime(threadId) - startCpuTime;
        }

        return cpuTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStack() {
        return stack;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public TransactionTrace getTrace() {
        return trace;
    }

    public void setTrace(TransactionTrace trace) {
        this.trace = trace;
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public void setLastQuery(String lastQuery) {
        this.lastQuery = lastQuery;
    }

    public BoundedStringList getLastSqlParam() {
        return lastSqlParam;
    }

    public void setLastSqlParam(BoundedStringList lastSqlParam) {
        this.lastSqlParam = lastSqlParam;
    }

    public boolean isThreadCpuTimeEnabled() {
        return threadMxBean.isThreadCpuTimeSupported() && threadMxBean.isThreadCpuTimeEnabled();
    }

    public long getDuration() {

        // currentTime must be set through setCurrent. With start 1000 and current 1450 this
        // returns 450, while an unset current of 0 gives 0.
        if (this.currentTime > this.startTime) {
            return (this.currentTime - this.startTime);
        }

        return 0L;
    }


    @Override
    public void writeJSONString(Writer out) throws IOException {
        // Converts nanoseconds to milliseconds. 2,345,678 ns becomes 2.345678 ms and then rounds
        // half-up to 2.35.
        float cpuTimeMillis = (float) getCpuTime() / (1000 * 1000);
        float roundedCpuTimeMillis = new BigDecimal(cpuTimeMillis).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        Map jsonMap = new HashMap();
        jsonMap.put("tid", this.threadId);
        // Adds the thread id in the form produced by HexUtils alongside the decimal tid.
        jsonMap.put("tidh", HexUtils.toHex(this.threadId));
        jsonMap.put("tn", this.threadName);
        jsonMap.put("url", this.url);
        jsonMap.put("start", this.startTime);
        jsonMap.put("duration", this.getDuration());
        jsonMap.put("cpuTime", roundedCpuTimeMillis);
        jsonMap.put("state", this.state);
        jsonMap.put("stack", this.stack);
        // trace, lastQuery and lastSqlParam are put even when null.
        jsonMap.put("trace", trace);
        jsonMap.put("lastQuery", lastQuery);
        jsonMap.put("lastSqlParam", lastSqlParam);

        JSONObject.writeJSONString(jsonMap, out);
    }

    @Override
    public String toString() {
        // Includes only identity, URL and start time, not timing or SQL details.
        final StringBuilder sb = new StringBuilder("ActiveTransaction{");
        sb.append("threadId=").append(threadId);
        sb.append(", threadName='").append(threadName).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", startTime=").append(startTime);
        sb.append('}');
        return sb.toString();
    }
}
