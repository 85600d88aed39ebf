/*
 * Runs as a periodic service that ships each period's metrics. Each execute call swaps the active
 * metric store, pauses, folds the per-name-space Apdex metrics into an instance-wide one, sends
 * the swapped-out store and clears it, then runs the config listener. The sender is looked up in
 * init, so init must run before execute.
 */
package com.bradarex.khan.agent.stats;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.protocol.WebSocketService;
import com.bradarex.khan.agent.service.AbstractService;
import com.bradarex.khan.agent.service.ServiceLocator;
import com.bradarex.khan.agent.stats.store.InstanceMetricConstructor;
import com.bradarex.khan.agent.stats.store.MetricStore;
import com.bradarex.khan.agent.stats.store.MetricStoreController;
import com.bradarex.khan.agent.util.MetricSerializer;

import java.util.Arrays;
import java.util.List;

/**
 * Sends Statistics Data To KhanServer
 * 
 *
 */
public class StatDispatchService extends AbstractService {
	public static final long SLEEP_MS = 100;
	
	public static boolean enabled = true;
	public static String NAME = "StatDataService";
	
	/** initial delay(ms) = 2000ms */
	public static int initialDelay = 2000;  

	/** invocation period(ms) = 1900ms*/
	public static int delay = 1900;
	
	private String logPrefix = "[StatDataService]";
	
	/**
	 * Start of the next reporting window; each dispatch reports the window from this time to the
	 * current time.
	 */
	private long lastSentTime = System.currentTimeMillis();
	
	private WebSocketService sender;

	public StatDispatchService(AgentConfig agentConfig) {
		super(agentConfig);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void init() {
		if(LOG.isDebugEnabled()) LOG.debug(NAME + " **** init");
		sender = (WebSocketService) ServiceLocator.getService(WebSocketService.serviceName);
	}

	@Override
	public void start() {
		if(LOG.isDebugEnabled()) LOG.debug(NAME + " **** Start");
	}

	@Override
	public void stop() {
		if(LOG.isDebugEnabled()) LOG.debug(NAME + " **** Stop");
	}

	@Override
	public int getInitialDelay() {
		return initialDelay;
	}

	@Override
	public int getDelay() {
		return delay;
	}

	@Override
	public boolean shouldStart() {
		return enabled;
	}

	@Override
	public void execute() {
		try {
			if(isStopping()) return;
			
			long start = System.currentTimeMillis();
			if(LOG.isDebugEnabled())  LOG.debug(logPrefix + " started at " + start + " ms");

			MetricStore currentStore = MetricStoreController.switchStore();
			// The pause after the swap lets recordings still in progress on the old store land
			// before it is read.
			Thread.sleep(SLEEP_MS);
			InstanceMetricConstructor.construct(currentStore);
			dispatchMetrics(currentStore);
			
			long elapsed = (System.currentTimeMillis() - start);
			if(LOG.isDebugEnabled()) LOG.debug(logPrefix + " completed. elapsed=" + elapsed + " ms");
			
			agentConfig.runConfigListener();
		} catch (Throwable e) {
			if(LOG.isWarnEnabled()) LOG.warn(logPrefix + " Exception ", e);
		}
	}

	private void dispatchMetrics(MetricStore metricStore) {
		try {
			List metricList = metricStore.getAllMetrics();
			if(LOG.isDebugEnabled()) LOG.debug(logPrefix + " Metrics to send : " + metricList);
			final long currentTimeMillis = System.currentTimeMillis();
			// Data goes to the server only when a server is configured and the agent is running;
			// otherwise the same payload is serialized and only logged at debug level.
			if(!agentConfig.isWithoutServer() && KhanAgent.getInstance().getAgentConfig().running ) {
				sender.sendDataToServer("metric", Arrays.asList(lastSentTime, currentTimeMillis, metricList));
			} else {
				String jsonPacket = MetricSerializer.serialize("metric", "", Arrays.asList(lastSentTime, currentTimeMillis, metricList));
				if(LOG.isDebugEnabled()) LOG.debug("==========> \n" + jsonPacket);
			}
			// Reached only after a successful send or log, so a failed send leaves lastSentTime
			// unchanged and the next window starts earlier.
			lastSentTime = currentTimeMillis;
			if(LOG.isDebugEnabled()) LOG.debug(logPrefix + " Metrics successfully sent. size=" + metricList.size());
		} catch (Exception e) {
			if(LOG.isWarnEnabled()) LOG.warn(logPrefix + " dispatchMetrics Failed. ", e);
		} finally {
			// The store is cleared even when sending fails, so it is empty when it becomes the
			// active store again after the next swap.
			metricStore.clear();
		}
	}
}
