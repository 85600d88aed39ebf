package com.bradarex.khan.agent.logging.trace;

import java.util.LinkedHashMap;

/**
 * One outgoing HTTP call of a transaction, written as a JSON object.
 */
public class HttpTraceEntry extends LinkedHashMap<String, Object> {

    public void setStartTime(long startTime) {
        put("start", startTime);
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public void setMethod(String method) {
        put("method", method);
    }

    public void setStatusCode(Long statusCode) {
        put("status", statusCode);
    }

    public void setQuery(String query) {
        put("query", query);
    }
}
