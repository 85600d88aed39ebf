/*
 * Holds the latest process CPU figure and the ValuePerSec tracker used to derive it from CPU time.
 * It writes the figure as a one-element JSON array.
 */
package com.bradarex.khan.agent.jvm;

import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;
import com.bradarex.khan.agent.stats.ValuePerSec;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class ProcessCpuStats implements JSONStreamAware {

    /**
     * Starts at 0.0, and the collector may set it to null when no CPU source exists.
     */
    private Double processCpu = 0.0;
    private ValuePerSec cpuTimeTracker = new ValuePerSec();

    public ProcessCpuStats() {
    }

    public Double getProcessCpu() {
        return processCpu;
    }

    public void setProcessCpu(Double processCpu) {
        this.processCpu = processCpu;
    }

    public ValuePerSec getCpuTimeTracker() {
        return cpuTimeTracker;
    }

    public void setCpuTimeTracker(ValuePerSec cpuTimeTracker) {
        this.cpuTimeTracker = cpuTimeTracker;
    }

    @Override
    public void writeJSONString(Writer writer) throws IOException {
        // Unlike the other stats classes, there is no empty case: the output always has exactly
        // one element.
        JSONArray.writeJSONString(Arrays.asList(processCpu), writer);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ProcessCpuData{");
        sb.append("processCpu=").append(processCpu);
        sb.append('}');
        return sb.toString();
    }
}
