package com.bradarex.khan.agent.logging.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One transaction for the audit log: its own fields plus the lists "sql" and "http" of the calls
 * made during it. As a Map it is written as a JSON object.
 */
public class TraceDataCollector extends LinkedHashMap<String, Object> {

    private final List<SqlTraceEntry> sqlTraces = new ArrayList<SqlTraceEntry>();
    private final List<HttpTraceEntry> httpTraces = new ArrayList<HttpTraceEntry>();

    public TraceDataCollector() {
        put("sql", sqlTraces);
        put("http", httpTraces);
    }

    public void addSqlTrace(SqlTraceEntry entry) {
        sqlTraces.add(entry);
    }

    public void addHttpTrace(HttpTraceEntry entry) {
        httpTraces.add(entry);
    }
}
