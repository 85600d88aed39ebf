/*
 * Samples heap memory, plus either metaspace or non-heap memory, and pushes the figures to the
 * server on each run. init obtains the platform MemoryMXBean, the WebSocket sender and a
 * MetaspaceCollector, all of which execute uses, so init must come before execute. Each run builds
 * a new HeapStats and fills heap used, committed and max. It then fills the second section from
 * the MetaspaceCollector when JvmFeatures enables metaspace collection, or from non-heap usage
 * otherwise. Finally it sends [lastRunTime, now, heapStats.toList()] if a server is configured and
 * the agent is running.
 */
package com.bradarex.khan.agent.monitor;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.jvm.HeapStats;
import com.bradarex.khan.agent.jvm.MetaspaceCollector;
import com.bradarex.khan.agent.protocol.WebSocketService;
import com.bradarex.khan.agent.service.AbstractService;
import com.bradarex.khan.agent.service.ServiceListener;
import com.bradarex.khan.agent.service.ServiceLocator;
import com.bradarex.khan.agent.util.JvmFeatures;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Arrays;

public class HeapStat extends AbstractService implements ServiceListener {

    public static boolean enabled = true;
    public static String serviceName = "HeapStat";
    public static int initialDelay = 2000;
    public static int delay = 2000;
    private WebSocketService dataSender;
    private long lastRunTime = System.currentTimeMillis();
    private MemoryMXBean memoryMXBean;
    private MetaspaceCollector metaspaceCollector;

    public HeapStat(AgentConfig agentConfig) {
        super(agentConfig);

        boolean isPushTransactionNoDelay = agentConfig.isPushTransactionNoDelay();
        if (isPushTransactionNoDelay) {
            // initialDelay is static, so this zeroes the first-run delay for every instance of the
            // class.
            initialDelay = 0;
        }

    }

    @Override
    public void logError(String msg) {
    }

    @Override
    public void logInfo(String msg) {
    }

    @Override
    public String getName() {
        return serviceName;
    }

    @Override
    public void init() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("TestService **** init");
        }
        memoryMXBean = ManagementFactory.getMemoryMXBean();
        dataSender = (WebSocketService) ServiceLocator.getService(WebSocketService.serviceName);
        metaspaceCollector = new MetaspaceCollector();
    }

    @Override
    public void start() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("TestService **** Start");
        }
    }

    @Override
    public void stop() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("TestService **** Stop");
        }
    }

    @Override
    public void execute() {
        if (isStopping()) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(">> execute/service name=" + getName());
        }

        MemoryUsage heap = memoryMXBean.getHeapMemoryUsage();
        long used = heap.getUsed();
        long committed = heap.getCommitted();
        // MemoryUsage reports -1 for max when no maximum is defined, and that value is stored
        // unchanged.
        long max = heap.getMax();

        // A fresh HeapStats is built on every run, so no value carries over from one sample to the
        // next.
        HeapStats heapStats = new HeapStats();
        heapStats.setHeapStats(used, committed, max);

        // Exactly one of the two sources fills the second section on each run. The choice is made
        // again on every execute.
        if (JvmFeatures.isMetaspaceCollectionEnabled()) {
            metaspaceCollector.collectMetaspaceUsage(heapStats);
        } else {
            MemoryUsage nonheap = memoryMXBean.getNonHeapMemoryUsage();
            heapStats.setNonHeapStats(nonheap.getUsed(), nonheap.getCommitted(), nonheap.getMax());
        }

        long now = System.currentTimeMillis();

        if (!agentConfig.isWithoutServer()) {
            if (KhanAgent.getInstance().getAgentConfig().running) {
                dataSender.sendDataToServer("rt.heap", Arrays.asList(lastRunTime, now, heapStats.toList()));
            }
        }
        // The window advances whether or not the data was sent.
        lastRunTime = now;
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

}
