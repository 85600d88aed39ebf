/*
 * Declares a pool statistics collector that can also stream itself as JSON.
 */
package com.bradarex.khan.agent.datasource;

import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.util.List;

public interface DataSourceCollector extends JSONStreamAware {

	public List collectStats();
}
