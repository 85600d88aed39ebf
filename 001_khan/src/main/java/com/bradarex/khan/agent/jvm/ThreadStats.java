/*
 * Counts threads by Thread.State, plus the number of deadlocked threads, and writes the seven
 * counts as one JSON array. ThreadStatsCollector increments one state counter per thread it sees
 * and then sets the deadlock count once. Nothing resets the counters, so each sample needs a new
 * instance.
 */
package com.bradarex.khan.agent.jvm;

import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThreadStats implements JSONStreamAware {
    public final static List EMPTY_LIST = new ArrayList(0);

    private int newThreadCount = 0;
    private int runnableThreadCount = 0;
    private int blockedThreadCount = 0;
    private int waitingThreadCount = 0;
    private int timedWaitingThreadCount = 0;
    private int terminatedThreadCount = 0;
    /**
     * Set once rather than incremented. A deadlocked thread is also counted under its own state,
     * such as BLOCKED or WAITING, so the counts overlap.
     */
    private int deadlockedThreadCount = 0;

    public ThreadStats() {
    }

    public int getNewThreadCount() {
        return newThreadCount;
    }

    public void setNewThreadCount(int newThreadCount) {
        this.newThreadCount = newThreadCount;
    }

    public void incrementNewThreadCount() {
        this.newThreadCount += 1;
    }

    public int getRunnableThreadCount() {
        return runnableThreadCount;
    }

    public void setRunnableThreadCount(int runnableThreadCount) {
        this.runnableThreadCount = runnableThreadCount;
    }

    public void incrementRunnableThreadCount() {
        this.runnableThreadCount += 1;
    }


    public int getBlockedThreadCount() {
        return blockedThreadCount;
    }

    public void setBlockedThreadCount(int blockedThreadCount) {
        this.blockedThreadCount = blockedThreadCount;
    }

    public void incrementBlockedThreadCount() {
        this.blockedThreadCount += 1;
    }

    public int getWaitingThreadCount() {
        return waitingThreadCount;
    }

    public void setWaitingThreadCount(int waitingThreadCount) {
        this.waitingThreadCount = waitingThreadCount;
    }

    public void incrementWaitingThreadCount() {
        this.waitingThreadCount += 1;
    }

    public int getTimedWaitingThreadCount() {
        return timedWaitingThreadCount;
    }

    public void setTimedWaitingThreadCount(int timedWaitingThreadCount) {
        this.timedWaitingThreadCount = timedWaitingThreadCount;
    }

    public void incrementTimedWaitingThreadCount() {
        this.timedWaitingThreadCount += 1;
    }

    public int getTerminatedThreadCount() {
        return terminatedThreadCount;
    }

    public void setTerminatedThreadCount(int terminatedThreadCount) {
        this.terminatedThreadCount = terminatedThreadCount;
    }
    public void incrementTerminatedThreadCount() {
        this.terminatedThreadCount += 1;
    }

    public int getDeadlockedThreadCount() {
        return deadlockedThreadCount;
    }

    public void setDeadlockedThreadCount(int deadlockedThreadCount) {
        this.deadlockedThreadCount = deadlockedThreadCount;
    }

    @Override
    public void writeJSONString(Writer writer) throws IOException {
        List list = null;
        // New, terminated and deadlocked counts are left out of this test. The collecting thread
        // is itself RUNNABLE during the snapshot, so [] marks stats that were never filled, for
        // example when collection failed.
        if (runnableThreadCount == 0 && blockedThreadCount == 0 && timedWaitingThreadCount == 0 && waitingThreadCount == 0) {
            list = EMPTY_LIST;
        } else {
            // Order: new, runnable, blocked, waiting, timed waiting, terminated, deadlocked.
            list = Arrays.asList(new Number[]{newThreadCount, runnableThreadCount, blockedThreadCount, waitingThreadCount, timedWaitingThreadCount, terminatedThreadCount, deadlockedThreadCount});
        }
        JSONArray.writeJSONString(list, writer);
    }
}
