/*
 * Fallback collector that reports no sessions. collectSessions always returns a new empty list,
 * and writeJSONString writes it as an empty JSON array.
 */
package com.bradarex.khan.agent.session.server;

import com.bradarex.khan.agent.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class EmptySessionCollector implements SessionCollector {

    private static final List EMPTY_LIST = new ArrayList(0);

    public List collectSessions() {
        return new ArrayList();
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        List list = new ArrayList();
        try {
            list = collectSessions();
            if (list.size() == 0) {
                list = EMPTY_LIST;
            }
        } catch (Exception e) {
            // IGNORE
        } finally {
            // Runs in finally, so an array is written even when collection throws.
            JSONArray.writeJSONString(list, out);
        }
    }

}
