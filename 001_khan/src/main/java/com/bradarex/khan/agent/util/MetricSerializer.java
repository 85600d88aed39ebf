package com.bradarex.khan.agent.util;

import com.bradarex.khan.agent.org.json.simple.JSONValue;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Builds the packet text [category, token, data], as WebSocketService.buildPayload does.
 */
public class MetricSerializer {

    /**
     * writeJSONString, not toJSONString, so that JSONStreamAware data is written by its own
     * writeJSONString.
     */
    public static String serialize(String category, String token, Object data) {
        StringWriter out = new StringWriter();
        try {
            JSONValue.writeJSONString(Arrays.asList(category, token, data), out);
        } catch (IOException e) {
            // a StringWriter does not fail
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
