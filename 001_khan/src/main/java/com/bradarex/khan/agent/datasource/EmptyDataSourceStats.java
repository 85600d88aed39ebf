/*
 * Implements DataSourceCollector with no source behind it, so every write produces an empty JSON
 * array.
 */
package com.bradarex.khan.agent.datasource;

import com.bradarex.khan.agent.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * This collector always generates empty data.
 */
public class EmptyDataSourceStats implements DataSourceCollector {
	
	private static final List EMPTY_LIST = new ArrayList(0);
	
	@Override
	public List collectStats() {
		return new ArrayList();
	}
	/**
	 * Any exception from collectStats is swallowed and the finally block still writes whatever
	 * list is held; an empty result is swapped for the shared empty list.
	 */
	@Override
	public void writeJSONString(Writer out) throws IOException {
		List dataSources = new ArrayList();
		try {
			dataSources = this.collectStats();
			if(dataSources.size()==0)
				dataSources = EMPTY_LIST;
		} catch (Exception e){
		} finally {
			JSONArray.writeJSONString(dataSources, out);
		}
	}
}
