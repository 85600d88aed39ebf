/*
 * Stores the fields of one SQL call as map keys in insertion order, so the written JSON lists them
 * in the order each key was first set.
 */
package com.bradarex.khan.agent.logging.trace;

import com.bradarex.khan.agent.tracers.db.BoundedStringList;

import java.util.LinkedHashMap;

/**
 * One SQL call of a transaction, written as {"start":..,"query":..,"params":[..]}.
 */
public class SqlTraceEntry extends LinkedHashMap<String, Object> {

    public void setStartTime(Long startTime) {
        put("start", startTime);
    }

    public void setQuery(String query) {
        put("query", query);
    }

    public void setParams(BoundedStringList params) {
        put("params", params);
    }
}
