/*
 * One row of a jmap class histogram: its rank, instance count, byte count and a readable class
 * name. parseLine builds an entry from one line of jmap output and converts array descriptors
 * through TypeDescriptorConverter. It returns null for any line that is not a data row, and
 * HeapHistoCollector skips those nulls. writeJSONString emits [num, instances, bytes, className].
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

/**
 * 힙 히스토그램의 정보를 갖는다.
 * 예)
 * // num     #instances         #bytes  class name
 * // ----------------------------------------------
 * // 1:      75975260      645122264  [C
 * // 2:      19576932      313231112  [I
 * // 3:       6164442      276840424  [B
 * // 4:        329736      118051584  [[I
 */
public class HistoEntry implements Serializable, JSONStreamAware {
	/** 빈 리스트 */
	public static final List EMPTY_LIST = new ArrayList(0);

	/**
	 * Rank taken from the row's first token, e.g. 1 for "1:".
	 */
	private long num;
	private long instances;
	private long bytes;
	/**
	 * Stored already converted, so "[C" is kept as "char[]".
	 */
	private String className;

	public HistoEntry() {
	}

	public HistoEntry(long num, long instances, long bytes, String className) {
		this.num = num;
		this.instances = instances;
		this.bytes = bytes;
		this.className = className;
	}

	public long getNum() {
		return num;
	}

	public void setNum(long num) {
		this.num = num;
	}

	public long getInstances() {
		return instances;
	}

	public void setInstances(long instances) {
		this.instances = instances;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/** 정보를 파싱한다. */
	public static HistoEntry parseLine(String line) {
		// Trimming first stops jmap's alignment spaces from producing an empty first token. An
		// empty line still splits into one empty token, which the length check rejects.
		String[] lineArr = line.trim().split("\\s+");

		try {
			TypeDescriptorConverter typeConverter = new TypeDescriptorConverter();
			// The header row splits into five tokens ("num", "#instances", "#bytes", "class",
			// "name") and would pass the length check below, so it has to be caught here by its
			// first token.
			if (lineArr[0].startsWith("-----") || lineArr[0].equals("num")) {
				return null;
			}

			// Only four-token rows (five with the module column of JDK 9+) are entries. An empty
			// line or the three-token "Total" line returns null here.
			if (lineArr.length != 4 && lineArr.length != 5) {
				return null;
			}

			// Drops the trailing ':' from the rank token, so "12:" gives 12.
			long num = Long.parseLong(lineArr[0].substring(0, lineArr[0].length() - 1));
			long instance = Long.parseLong(lineArr[1]);
			long bytes = Long.parseLong(lineArr[2]);
			// In a five-token row the class name is still the fourth token, and the module token
			// after it is ignored.
			String className = typeConverter.convert(lineArr[3]);

			return new HistoEntry(num, instance, bytes, className);
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse failure, such as a non-numeric count, prints the stack trace and yields
			// null, so that row is skipped like a header line.
			return null;
		}
	}

	@Override
	public void writeJSONString(Writer out) throws IOException {
		// An entry with zero bytes writes an empty array instead of its fields.
		List list = this.bytes == 0 ? EMPTY_LIST : Arrays.asList(num, instances, bytes, className);
		JSONArray.writeJSONString(list, out);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Histo{");
		sb.append("num=").append(num);
		sb.append(", instances=").append(instances);
		sb.append(", bytes=").append(bytes);
		sb.append(", className='").append(className).append('\'');
		sb.append("}\n");
		return sb.toString();
	}
}
