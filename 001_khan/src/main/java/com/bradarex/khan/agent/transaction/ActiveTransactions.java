package com.bradarex.khan.agent.transaction;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.TrafficControlConfig;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of in-flight transactions shared by the whole process, keyed by boxed txid. Every
 * member is static.
 */
public class ActiveTransactions {
	private static ConcurrentHashMap transactions = new ConcurrentHashMap();

	public static void addTransaction(long txid, String url, long startTime, Object object) {
		addTransactionWithUrl(txid, url, "" , startTime, object);
	}

	public static void addTransactionWithUrl(long txid, String url, String urlPattern, long startTime, Object object) {
		// A txid that is already present is left as it is, so the first start time and URL are
		// kept.
		if (transactions.containsKey(txid))
			return;

		// Entries with a null URL pattern are not recorded; addTransaction passes "" for none.
		if (urlPattern == null)
			return;

		transactions.put(txid, new ActiveTransaction(txid, url, urlPattern, startTime, object));
	}

	/**
	 * Counts (transaction, config) pairs, so a URL that matches two configs is counted twice.
	 */
	public static int countUrlMatches(String patternToCheck) {
		int counterResult = 0;

		List trafficControlConfigs = KhanAgent.getInstance().getAgentConfig().getTrafficControlPatterns();

		// Iterate over transaction ids
		Enumeration enums = transactions.keys();
		while (enums.hasMoreElements()) {
			Long txid = (Long) enums.nextElement();
			// A txid removed after keys() was taken is skipped.
			ActiveTransaction tx = (ActiveTransaction) transactions.get(txid);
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

	public static void removeTransaction(long txid) {
		transactions.remove(txid);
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
				Long txid = (Long) enums.nextElement();
				ActiveTransaction tx = (ActiveTransaction) transactions.get(txid);
				// A txid removed between keys() and get() is still counted, with a response time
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
			Long txid = (Long) enums.nextElement();
			ActiveTransaction tx = (ActiveTransaction) transactions.get(txid);
			// A txid removed after keys() was taken is skipped.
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
