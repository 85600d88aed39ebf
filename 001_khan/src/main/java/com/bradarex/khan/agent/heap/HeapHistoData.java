/*
 * Holds one heap histogram result: the totals for classes, instances and bytes, plus the selected
 * HistoEntry rows, all filled in by HeapHistoCollector.collectHistogram through the setters. It is
 * written to JSON as a four-element array [classes, instances, bytesTotal, rows], or as an empty
 * array when there are no rows.
 */
package com.bradarex.khan.agent.heap;

import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeapHistoData implements Serializable, JSONStreamAware {
	/** 빈 리스트 */
	public static final List EMPTY_LIST = new ArrayList(0);

	private long classes = 0;
	private long instances = 0;
	private long bytesTotal = 0;

	/**
	 * Starts out empty, so a fresh instance writes []; it must not be set to null, because
	 * writeJSONString calls size() on it.
	 */
	private List histoList = new ArrayList();

	public long getClasses() {
		return classes;
	}

	public void setClasses(long classes) {
		this.classes = classes;
	}

	public long getInstances() {
		return instances;
	}

	public void setInstances(long instances) {
		this.instances = instances;
	}

	public long getBytesTotal() {
		return bytesTotal;
	}

	public void setBytesTotal(long bytesTotal) {
		this.bytesTotal = bytesTotal;
	}

	public List getHistoList() {
		return histoList;
	}

	public void setHistoList(List histoList) {
		this.histoList = histoList;
	}

	@Override
	public void writeJSONString(Writer out) throws IOException {
		// The totals are dropped together with an empty list. A histogram whose rows all fell at
		// or below the threshold therefore writes [] even when classes is non-zero.
		List list = this.histoList.size() == 0 ? EMPTY_LIST : Arrays.asList(classes, instances, bytesTotal, histoList);
		JSONArray.writeJSONString(list, out);
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer("HeapHistoData{");
		sb.append("classes=").append(classes);
		sb.append(", instances=").append(instances);
		sb.append(", bytesTotal=").append(bytesTotal);
		sb.append(", histoList=").append(histoList);
		sb.append('}');
		return sb.toString();
	}
}
