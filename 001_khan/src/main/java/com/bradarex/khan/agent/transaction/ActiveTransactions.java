package com.bradarex.khan.agent.transaction;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.TrafficControlConfig;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of in-flight transactions shared by the whole process, keyed by boxed thread id. Every
 * member is static.
 */
public class ActiveTransactions {
	private static ConcurrentHashMap transactions = new ConcurrentHashMap();

	public static void addTransaction(long threadId, String threadName, long startTime, Object object) {
		addTransactionWithUrl(threadId, threadName, "" , startTime, object);
	}

	public static void addTransactionWithUrl(long threadId, String threadName, String url, long startTime, Object object) {
		// A thread id that is already present is left as it is, so the first start time and URL are
		// kept.
		if (transactions.containsKey(threadId))
			return;

		// Entries with a null URL are not recorded; addTransaction passes "" for none.
		if (url == null)
			return;

		transactions.put(threadId, new ActiveTransaction(threadId, threadName, url, startTime, object));
	}

	/**
	 * Counts (transaction, config) pairs, so a URL that matches two configs is counted twice.
	 */
	public static int countUrlMatches(String patternToCheck) {
		int counterResult = 0;

		List trafficControlConfigs = KhanAgent.getInstance().getAgentConfig().getTrafficControlPatterns();

		// Iterate over thread ids
		Enumeration enums = transactions.keys();
		while (enums.hasMoreElements()) {
			Long threadId = (Long) enums.nextElement();
			// A thread id removed after keys() was taken is skipped.
			ActiveTransaction tx = (ActiveTransaction) transactions.get(threadId);
			if (tx == null)
				continue;

			// Iterate over the TrafficControlConfigs
			for (Object trafficControlConfig : trafficControlConfigs) {
				TrafficControlConfig tcc = (TrafficControlConfig) trafficControlConfig;
				if (tcc.matchesPattern(tx.getUrl())) {
					counterResult++;
				}
			}
		}

		return counterResult;
	}

	public static void removeTransaction(long threadId) {
		transactions.remove(threadId);
	}

	public static boolean hasActiveTransactions() {
		if (transactions.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * evaluate active transaction's current data
	 */
	public static ApdexCounter collectActiveTimes() {
		ApdexCounter counter = new ApdexCounter();

		Enumeration enums = transactions.keys();
		while (enums.hasMoreElements()) {
			try {
				Long threadId = (Long) enums.nextElement();
				ActiveTransaction tx = (ActiveTransaction) transactions.get(threadId);
				// A thread id removed between keys() and get() is still counted, with a response time
				// of 0.
				int responseTime = 0;
				if (tx != null) {
					responseTime = (int) (System.currentTimeMillis() - tx.getStartTime());
				}
				counter.record(responseTime);
			} catch (Exception e) {
				LoggerFactory2.getLogger().error("Can't get current active transaction data : ", e);
			}
		}

		return counter;
	}

	public static List listActiveTransactions(long startTime) {
		List<ActiveTransaction> result = new ArrayList<ActiveTransaction>();
		Enumeration enums = transactions.keys();
		while (enums.hasMoreElements()) {
			Long threadId = (Long) enums.nextElement();
			ActiveTransaction tx = (ActiveTransaction) transactions.get(threadId);
			// A thread id removed after keys() was taken is skipped.
			if (tx == null)
				continue;
			// setCurrent changes the shared ActiveTransaction, and the list holds those same
			// objects.
			tx.setCurrent(startTime);
			result.add(tx);
		}

		return result;
	}
}
