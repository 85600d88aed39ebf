/*
 * Sink that takes int values through record and writes itself as JSON.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.util.ArrayList;
import java.util.List;

public interface StatSink extends JSONStreamAware {
	List EMPTY_LIST = new ArrayList(0);
	
	public void record(int value);
}
