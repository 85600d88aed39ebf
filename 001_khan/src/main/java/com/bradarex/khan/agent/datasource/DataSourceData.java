/*
 * Holds one connection pool's counts and prepared-statement cache figures, filled in through
 * setters by the datasource collectors, and serializes them as a positional JSON array.
 * writeJSONString is the output path: an empty name gives an empty array, otherwise a placeholder
 * name is resolved and stored back into the field, then nine values are written in fixed order.
 * toString gives a labelled form of the same fields for logs.
 */
package com.bradarex.khan.agent.datasource;

import com.bradarex.khan.agent.util.PlaceholderResolver;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSourceData implements Serializable, JSONStreamAware {

	/**
	 * Shared zero-length list written in place of the values when the name is empty, so the JSON
	 * output is [].
	 */
	public static final List EMPTY_LIST = new ArrayList(0);

	private String name;
	private int maxCount = 0;
	private int activeCount = 0;
	private int availableCount = 0;
	private int inUseCount = 0;
	/**
	 * These four stay null until set; writeJSONString unboxes all of them when the name is
	 * non-empty, so each must be set before writing.
	 */
	private Long pstmtAccessCount;
	private Long pstmtSize;
	private Long pstmtHitCount;
	private Long pstmtMissCount;
	
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public void setActiveCount(int activeCount) {
		this.activeCount = activeCount;
	}

	public int getAvailableCount() {
		return availableCount;
	}

	public void setAvailableCount(int availableCount) {
		this.availableCount = availableCount;
	}

	public int getInUseCount() {
		return inUseCount;
	}

	public void setInUseCount(int inUseCount) {
		this.inUseCount = inUseCount;
	}

	public Long getPstmtAccessCount() {
		return pstmtAccessCount;
	}

	public void setPstmtAccessCount(Long pstmtAccessCount) {
		this.pstmtAccessCount = pstmtAccessCount;
	}

	public Long getPstmtSize() {
		return pstmtSize;
	}

	public void setPstmtSize(Long pstmtSize) {
		this.pstmtSize = pstmtSize;
	}

	public Long getPstmtHitCount() {
		return pstmtHitCount;
	}

	public void setPstmtHitCount(Long pstmtHitCount) {
		this.pstmtHitCount = pstmtHitCount;
	}

	public Long getPstmtMissCount() {
		return pstmtMissCount;
	}

	public void setPstmtMissCount(Long pstmtMissCount) {
		this.pstmtMissCount = pstmtMissCount;
	}

	@Override
	public void writeJSONString(Writer out) throws IOException {
		
		List result = null;
		
		// Without a name no values are written at all, so the four Long fields may stay unset in
		// this case.
		if(StringUtils.isEmptyString(name)){
			result = EMPTY_LIST;
		} else {
			
			if (PlaceholderResolver.isPlaceholder(name)) {
				// Overwrites the field with the resolved value, passing an empty string as the
				// default, so later writes and toString see the resolved name.
				name = PlaceholderResolver.getProperty(name, "");
			}

			// Order is positional: name, maxCount, activeCount, availableCount, inUseCount, then
			// cache access, size, hit and miss counts. For example, name "ds1" with 20, 5, 15, 5
			// and cache figures 100, 10, 90, 10 writes ["ds1",20,5,15,5,100,10,90,10].
			result = Arrays.asList(new Object[] { name, maxCount, activeCount, availableCount,
						inUseCount, pstmtAccessCount.longValue(), pstmtSize.longValue(), 
						pstmtHitCount.longValue(), pstmtMissCount.longValue()});
		}
		JSONArray.writeJSONString(result, out);
	}

	@Override
	public String toString() {
		// Unlike writeJSONString, this prints unset Long fields as "null" and leaves a placeholder
		// name unresolved.
		final StringBuilder sb = new StringBuilder();
		sb.append("DataSourceData");
		sb.append("{name='").append(name).append('\'');
		sb.append(", maxCount=").append(maxCount);
		sb.append(", activeCount=").append(activeCount);
		sb.append(", availableCount=").append(availableCount);
		sb.append(", inUseCount=").append(inUseCount);
		sb.append(", pstmtAccessCount=").append(pstmtAccessCount);
		sb.append(", pstmtSize=").append(pstmtSize);
		sb.append(", pstmtHitCount=").append(pstmtHitCount);
		sb.append(", pstmtMissCount=").append(pstmtMissCount);
		sb.append('}');
		return sb.toString();
	}
}
