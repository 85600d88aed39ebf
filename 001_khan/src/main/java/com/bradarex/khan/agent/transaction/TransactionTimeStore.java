package com.bradarex.khan.agent.transaction;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TransactionTimeData Store
 * 
 */
public class TransactionTimeStore {
	private static Logger2 LOG = LoggerFactory2.getLogger();

	/**
	 * Static and public, so this map is shared by every store instance.
	 */
	public static Map timeDataMap = new ConcurrentHashMap();

	/**
	 * TransactionTimeData 를 clear 한다.
	 */
	public static void clearTimeData() {
		timeDataMap.clear();
		if (LOG.isDebugEnabled()) {
			LOG.debug("[TransactionTimeData] TransactionTimeData cleared");
		}
	}

	/**
	 * TransactionTimeData 를 빼낸다. TransactionTimeData Store 는 clear 한다.
	 */
	public List drainTimeData() {
		// The values are copied before the clear, so the returned list does not change with the
		// map.
		List timeDatas = new ArrayList();
		timeDatas.addAll(timeDataMap.values());

		// timeDataMap clear;
		timeDataMap.clear();

		return timeDatas;
	}

	public int size() {
		return timeDataMap.size();
	}
}
