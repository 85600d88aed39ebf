package com.bradarex.khan.agent.transaction;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.Iterator;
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
		// Each value is removed as it is copied, so the returned list does not change with the
		// map and an entry added meanwhile stays for the next drain.
		List timeDatas = new ArrayList();
		for (Iterator it = timeDataMap.values().iterator(); it.hasNext(); ) {
			timeDatas.add(it.next());
			it.remove();
		}

		return timeDatas;
	}

	public int size() {
		return timeDataMap.size();
	}
}
