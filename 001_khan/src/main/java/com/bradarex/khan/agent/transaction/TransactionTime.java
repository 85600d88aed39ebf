/*
 * Holds one transaction's start time, URL, response time, status code and warning count, and
 * writes them to JSON as a five-element array in that order.
 */
package com.bradarex.khan.agent.transaction;

import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * <pre>
 * 한개의 Transaction에 대한 정보를 가지고 있는 객체
 * </pre>
 */
public class TransactionTime implements JSONStreamAware {
	private final long startTime;

	protected String url = "";
	protected int responseTime = 0;
	protected int responseCode = 200;
	protected int warningCount = 0;

	public TransactionTime(long startTime, String url, int responseTime, int responseCode, int warningCount) {
		this.startTime = startTime;
		this.responseTime = responseTime;
		this.responseCode = responseCode;

		// When StringUtils.isEmptyString reports the url empty, the field keeps its initial ""
		// value.
		if (!StringUtils.isEmptyString(url)) {
			this.url = url;
		}

		this.warningCount = warningCount;
	}

	@Override
	public void writeJSONString(Writer out) throws IOException {
		// The array carries no field names, so position alone tells these five values apart.
		JSONArray.writeJSONString(Arrays.asList(startTime, url, responseTime, responseCode, warningCount), out);
	}

	@Override
	public String toString() {
		return "TransactionTime{" + "startTime=" + startTime + ", url='" + url + '\'' + ", responseTime=" + responseTime + ", responseCode=" + responseCode
				+ ", warningCnt=" + warningCount + '}';
	}
}
