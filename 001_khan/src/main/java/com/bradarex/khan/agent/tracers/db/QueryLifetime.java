/*
 * Holds one query's hash key, a creation time and a last-update time in epoch milliseconds, and a
 * done flag. The creation time is fixed at construction. Callers set the update time and done.
 */
package com.bradarex.khan.agent.tracers.db;

import java.io.Serializable;

public class QueryLifetime implements Serializable {
    private Integer hashKey = 0;
    private Long created = 0L;
    private Long updated = 0L;
    private boolean done = false;

    public QueryLifetime(Integer hashKey) {
        this.hashKey = hashKey;
        // The two timestamps come from separate clock reads, so updated can be a millisecond later
        // than created.
        this.created = System.currentTimeMillis();
        this.updated = System.currentTimeMillis();
    }

    public Integer getHashKey() {
        return hashKey;
    }

    public void setHashKey(Integer hashKey) {
        this.hashKey = hashKey;
    }

    public Long getCreated() {
        return created;
    }

    public Long getUpdated() {
        return updated;
    }

    /**
     * Nothing checks that a new value is not earlier than created.
     */
    public void setUpdated(Long updated) {
        this.updated = updated;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("QueryLifetime{");
        sb.append("hashKey=").append(hashKey);
        sb.append(", created=").append(created);
        sb.append(", updated=").append(updated);
        sb.append(", isDone=").append(done);
        sb.append('}');
        return sb.toString();
    }
}
