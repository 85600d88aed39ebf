/*
 * Common type for collectors that gather session data and also stream it as JSON.
 */
package com.bradarex.khan.agent.session.server;

import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.util.List;

public interface SessionCollector extends JSONStreamAware {

    public List collectSessions();

}
