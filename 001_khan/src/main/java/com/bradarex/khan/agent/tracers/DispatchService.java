/*
 * Periodic service that drains finished transaction data and ships it. Each execute call sends
 * time records first and then finished traces, through the WebSocketService obtained in init. When
 * there is no server, each drained list is instead serialized with MetricSerializer and written to
 * the debug log. After sending, it prunes the query holders and the repeated-query registry by
 * age. The scheduling values are static, so every instance shares them.
 */
package com.bradarex.khan.agent.tracers;

import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.protocol.WebSocketService;
import com.bradarex.khan.agent.service.AbstractService;
import com.bradarex.khan.agent.service.ServiceLocator;
import com.bradarex.khan.agent.transaction.TransactionStores;
import com.bradarex.khan.agent.transaction.TransactionTimeStore;
import com.bradarex.khan.agent.transaction.TransactionTraceStore;
import com.bradarex.khan.agent.tracers.db.QueryHolder;
import com.bradarex.khan.agent.tracers.db.QueryLifetime;
import com.bradarex.khan.agent.tracers.db.QueryTimeRegistry;
import com.bradarex.khan.agent.util.MetricSerializer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DispatchService extends AbstractService {
	private static final String LOG_TAG = "[DispatchService]";

	public static boolean dispatchEnabled = true;
	public static String serviceName = "DispatchService";
	public static int initialDelay = 2000;
	public static int delay = 500;
	public static int pageSize = 100;

	private volatile boolean running = true;
	private WebSocketService dispatcher;

	public DispatchService(AgentConfig agentConfig) {
		super(agentConfig);
		// The static initialDelay is lowered to 500 when push-no-delay is set, and the change is
		// seen by every instance.
		if (agentConfig.isPushTransactionNoDelay()) {
			initialDelay = 500;
		}
	}

	@Override
	public String getName() {
		return serviceName;
	}

	@Override
	public void init() {
		if (LOG.isDebugEnabled()) {
			LOG.debug(serviceName + " **** init");
		}

		// Looked up once here; execute dereferences it when a server is used, so init must run
		// before execute.
		this.dispatcher = (WebSocketService) ServiceLocator.getService(WebSocketService.serviceName);
	}

	@Override
	public void start() {
		if (LOG.isDebugEnabled()) {
			LOG.debug(serviceName + " **** Start");
		}
	}

	@Override
	public void stop() {
		this.running = false;

		if (LOG.isDebugEnabled()) {
			LOG.debug(serviceName + " **** Stop");
		}
	}

	@Override
	public void execute() {
		if (LOG.isDebugEnabled()) {
			LOG.debug(serviceName + " /execute/start");
		}

		// The whole cycle is skipped, leaving the stores undrained, only when the dispatcher is
		// neither started nor connected. Without a server there is no dispatcher, and the stores
		// are drained into the debug log.
		if (!agentConfig.isWithoutServer() && !dispatcher.isStarted() && !dispatcher.isConnected()) {
			return;
		}

		try {
			// Times are sent before traces, and both before cleanup; an exception in any step
			// skips the steps after it for this cycle.
			dispatchTransactionTimes();
			dispatchTransactionTraces();
			cleanupQueryHolders();
			cleanupTraceHolders();
		} catch (Exception e) {
			if (LOG.isErrorEnabled()) {
				LOG.error(LOG_TAG + " exception.", e);
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(serviceName + " /execute/end");
		}
	}

	public int getInitialDelay() {
		return initialDelay;
	}

	public int getDelay() {
		return delay;
	}

	public boolean shouldStart() {
		return dispatchEnabled;
	}

	private void dispatchTransactionTraces() {
		TransactionTraceStore traceStore = TransactionStores.getInstance().getTraceStore();
		List tracesToSend = null;

		try {
			tracesToSend = traceStore.drainFinishedTraces();
		} catch (Exception checkException) {
			LOG.warn(LOG_TAG + " getTransactionTracesToSend Failed. ", checkException);
		}

		if (tracesToSend.size() > 0) {
			try {
				// The same current-millisecond value fills both leading slots of every batch in
				// this cycle.
				long agentRuntimeId = System.currentTimeMillis();

				if (!agentConfig.isWithoutServer()) {
					// Traces go out in batches of five: 12 traces become the slices [0,5), [5,10)
					// and [10,12), each sent as its own message. subList returns views of the
					// drained list, not copies.
					int step = 5;
					for (int i = 0; i < tracesToSend.size(); i = i + step) {
						int start = i;
						int end = i + step;
						if (end >= tracesToSend.size()) {
							end = tracesToSend.size();
						}
						dispatcher
								.sendDataToServer("trace", Arrays.asList(new Object[] { agentRuntimeId, agentRuntimeId, tracesToSend.subList(start, end) }));
					}
				} else {
					// Without a server, the full list is serialized in one piece and only logged.
					String serializedTraces = MetricSerializer.serialize("trace", "", Arrays.asList(new Object[] { agentRuntimeId, agentRuntimeId, tracesToSend }));
					if (LOG.isDebugEnabled()) {
						LOG.debug("==========> \n" + serializedTraces);
					}
				}

			} catch (Exception sendException) {
				if (LOG.isWarnEnabled()) {
					LOG.warn(LOG_TAG + " dispatchTransactionTrace Failed. ", sendException);
				}
			}
		}
	}

	private void dispatchTransactionTimes() {
		TransactionTimeStore timeStore = TransactionStores.getInstance().getTimeStore();
		List timesToSend = null;

		try {
			timesToSend = timeStore.drainTimeData();
		} catch (Exception e) {
			LOG.warn(LOG_TAG + " getTransactionTimesToSend Failed. ", e);
		}

		// Nothing is sent when the drain returns an empty list.
		if (timesToSend.size() == 0) {
			return;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("transactionTimeToSend.size=" + timesToSend.size());
		}
		try {
			if (!agentConfig.isWithoutServer()) {
				// Times use batches of 200, so 450 records go out as 200, 200 and 50.
				int step = 200;
				for (int i = 0; i < timesToSend.size(); i = i + step) {
					int start = i;
					int end = i + step;
					if (end >= timesToSend.size()) {
						end = timesToSend.size();
					}
					dispatcher.sendDataToServer("time", Arrays.asList(new Object[] { timesToSend.subList(start, end) }));
				}
			} else {
				String serializedTimes = MetricSerializer.serialize("time", "", Arrays.asList(new Object[] { timesToSend }));
				if (LOG.isDebugEnabled()) {
					LOG.debug("==========> \n" + serializedTimes);
				}
			}
		} catch (Exception e) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(LOG_TAG + " dispatch transaction time failed", e);
			}
		}
	}

	private void cleanupTraceHolders() {
		Map repetitions = QueryTimeRegistry.getRepeated();

		for (Iterator iterator = repetitions.keySet().iterator(); iterator.hasNext();) {
			Integer traceKey = (Integer) iterator.next();
			Long firstAdded = (Long) repetitions.get(traceKey);

			if (firstAdded != null) {
				// An entry in the repeated-query registry is dropped once it was first added more
				// than 120000 ms ago; entries with a null timestamp are kept.
				if (System.currentTimeMillis() - firstAdded > 120000) {
					QueryTimeRegistry.removeByHash(traceKey);
				}
			}
		}
	}

	private void cleanupQueryHolders() {
		Map queryHolderStore = QueryHolder.getLifetimeStore();

		for (Iterator iterator = queryHolderStore.keySet().iterator(); iterator.hasNext();) {
			Integer statementTraceKey = (Integer) iterator.next();

			QueryLifetime lifetime = (QueryLifetime) queryHolderStore.get(statementTraceKey);
			try {
				if (lifetime != null) {
					// A finished lifetime is removed after 10000 ms without an update. The check
					// below removes any lifetime after 1800000 ms without an update, finished or
					// not.
					if (lifetime.isDone() && (System.currentTimeMillis() - lifetime.getUpdated() > 10000)) {
						QueryHolder.removeById(statementTraceKey);
					}

					if (LOG.isDebugEnabled()) {
						LOG.debug("elapsed time=" + (System.currentTimeMillis() - lifetime.getUpdated()));
					}
					if (System.currentTimeMillis() - lifetime.getUpdated() > 1800000) {
						QueryHolder.removeById(statementTraceKey);
					}
				} else {
					// A key with no lifetime, or one whose check throws, is removed outright.
					QueryHolder.removeById(statementTraceKey);
				}
			} catch (Exception e) {
				LOG.error("Error at cleanupQueryHolder", e);
				QueryHolder.removeById(statementTraceKey);
			}
		}
		// After pruning, the holder size is printed and the registry is notified of the change.
		QueryHolder.printSize();
		QueryTimeRegistry.notifyChanged();
	}
}
