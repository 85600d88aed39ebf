/*
 * Stores up to 128 strings by index, each passed through StringUtils.truncate with a limit of 40,
 * and keeps count at one past the highest index set so far. Slots that were skipped stay null.
 * toString leaves those null slots out, while writeJSONString writes all count slots as a JSON
 * array.
 */
package com.bradarex.khan.agent.tracers.db;

import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;
import com.bradarex.khan.agent.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoundedStringList implements JSONStreamAware {
	private static final int MAX_STRING_LENGTH = 40;

	private static final int CAPACITY = 128;

	protected int count = 0;

	protected String[] parts = new String[CAPACITY];

	public BoundedStringList() {
		this.parts[0] = null;
	}

	public void setPart(int index, String part) {
		// Indexes of 128 or more are dropped without any signal.
		if (CAPACITY <= index) {
			return;
		}

		this.parts[index] = StringUtils.truncate(part, MAX_STRING_LENGTH);

		// Setting index 5 on an empty list makes count 6 and leaves slots 0 to 4 null.
		if (index >= this.count) {
			this.count = (index + 1);
		}
	}

	public String get(int index) {
		// An index outside 0 to count-1 returns null, the same result as an unset slot inside that
		// range.
		if (0 > index || index >= this.count) {
			return null;
		}
		return this.parts[index];
	}

	public synchronized void clear() {
		for (int i = 0; i < this.count; i++) {
			this.parts[i] = null;
		}
		this.count = 0;
	}

	public int getCount() {
		return this.count;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("[");
		for (int i = 0; i < this.count; i++) {
			if (this.parts[i] == null) {
				continue;
			}

			// separator only after the opening bracket has an element behind it
			if (s.length() > 1) {
				s.append(",");
			}
			s.append(this.parts[i]);
		}
		s.append("]");
		return s.toString();
	}

	@Override
	public void writeJSONString(Writer out) {
		List flist;
		if (this.count <= 0) {
			flist = new ArrayList(0);
		} else {
			// Only the first count slots are copied, so the JSON array has exactly count entries,
			// null gaps included.
			String[] flat = new String[this.count];
			System.arraycopy(this.parts, 0, flat, 0, this.count);
			flist = Arrays.asList(flat);
		}
		
		try {
			JSONArray.writeJSONString(flist, out);
		} catch (IOException e) {
			// The IOException is rethrown unchecked because this method declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}
}
