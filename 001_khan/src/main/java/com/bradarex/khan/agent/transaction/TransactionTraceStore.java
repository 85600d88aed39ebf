package com.bradarex.khan.agent.transaction;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TransactionTraceData Store
 * 
 */
public class TransactionTraceStore {
	private static Logger2 LOG = LoggerFactory2.getLogger();

	/**
	 * Static and public, so this map is shared by every store instance.
	 */
	public static Map traceMap = new ConcurrentHashMap();

	/**
	 * drained data object 를 갖고 있는 store 를 clear 한다.
	 */
	public static void clearTraces() {
		traceMap.clear();
		if (LOG.isDebugEnabled()) {
			LOG.debug("[TransactionTraceStore] TransactionTraceStore cleared");
		}
	}

	/**
	 * isFinished() 인 TransactionTrace 를 빼낸다. traceStore 는 clear 한다.
	 */
	public List drainFinishedTraces() {
		// Traces for which isFinished() is false are left out of the result but are still removed
		// by the clear below.
		List traces = new ArrayList();
		Iterator it = traceMap.values().iterator();
		while (it.hasNext()) {
			TransactionTrace tt = (TransactionTrace) it.next();
			if (tt.isFinished()) {
				traces.add(tt);
			}
		}

		/* drainTrace 는 매번 clear 한다. */
		traceMap.clear();
		return traces;
	}

	public int size() {
		return traceMap.size();
	}
}
