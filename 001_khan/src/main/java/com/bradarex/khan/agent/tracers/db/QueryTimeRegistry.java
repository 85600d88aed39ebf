/*
 * Keeps process-wide maps keyed by HashUtils.hash of the decimal string of an object's hashCode.
 * The maps hold an execution count, the time the key was first seen and the time it was last seen
 * again. mark fills the two time maps, increment adds to the count, and both remove methods clear
 * a key from all three maps. Objects with equal hashCode values share one entry.
 */
package com.bradarex.khan.agent.tracers.db;

import com.bradarex.khan.agent.util.HashUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QueryTimeRegistry {
	private static final Map counts = new ConcurrentHashMap();

	private static final Map firstSeen = new ConcurrentHashMap();

	private static final Map repeated = new ConcurrentHashMap();

	/**
	 * This returns the live map itself, so callers see later changes and can modify it.
	 */
	public static Map getRepeated() {
		return repeated;
	}

	public static void mark(Object queryObject) {
		// The key comes from hashCode, not object identity, so two equal statement objects map to
		// the same entry.
		int hashKey = HashUtils.hash(String.valueOf(queryObject.hashCode()));
		Long first = (Long) firstSeen.get(hashKey);

		// The first mark stores its time in firstSeen, and that time is never overwritten. Every
		// later mark replaces the repeated time with the current time.
		if (null == first) {
			firstSeen.put(hashKey, System.currentTimeMillis());
		} else {
			repeated.put(hashKey, System.currentTimeMillis());
		}
	}

	public static Long getFirstSeen(Object queryObject) {
		int hashKey = HashUtils.hash(String.valueOf(queryObject.hashCode()));

		return (Long) firstSeen.get(hashKey);
	}

	public static Integer getExecutionCount(Object queryObject) {
		int hashKey = HashUtils.hash(String.valueOf(queryObject.hashCode()));
		Integer count = (Integer) counts.get(hashKey);
		// An unknown key reports 0 rather than null.
		if (null == count) {
			return 0;
		} else {
			return count;
		}
	}

	/**
	 * Synchronization keeps concurrent increments from losing a count in the read-add-put
	 * sequence. The other methods do not take this lock.
	 */
	public static synchronized void increment(Object queryObject) {
		int hashKey = HashUtils.hash(String.valueOf(queryObject.hashCode()));

		Integer currValue = getExecutionCount(queryObject);
		if (null == currValue) {
			currValue = 0;
		}

		currValue = currValue + 1;
		counts.put(hashKey, currValue);
		notifyChanged();
	}

	public static void remove(Object queryObject) {
		int hashKey = HashUtils.hash(String.valueOf(queryObject.hashCode()));

		counts.remove(hashKey);
		firstSeen.remove(hashKey);
		repeated.remove(hashKey);

		notifyChanged();
	}

	/**
	 * This takes an already derived key, such as one from the getRepeated key set, so it skips
	 * hashing.
	 */
	public static void removeByHash(Integer hashKey) {
		counts.remove(hashKey);
		firstSeen.remove(hashKey);
		repeated.remove(hashKey);

		notifyChanged();
	}

	public static void notifyChanged() {
	}
}
