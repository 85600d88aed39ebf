/*
 * Tracks each JVM garbage collector's statistics and pushes them to the server on every run.
 * execute walks the platform GarbageCollectorMXBeans and keeps one GarbageCollectorStat per
 * collector name in gcStats across runs. The first time a name is seen, a stat is built from the
 * bean; on later runs that stat is updated. When the agent has a server and is running, every
 * stored stat is sent as [lastRunTime, now, [stats]], and lastRunTime then advances in any case.
 * init must run first to obtain the WebSocket sender.
 */
package com.bradarex.khan.agent.monitor;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.gc.GarbageCollectorStat;
import com.bradarex.khan.agent.protocol.WebSocketService;
import com.bradarex.khan.agent.service.AbstractService;
import com.bradarex.khan.agent.service.ServiceListener;
import com.bradarex.khan.agent.service.ServiceLocator;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GarbageCollectionStat extends AbstractService implements ServiceListener {
    public static boolean enabled = true;
    public static String serviceName = "GCStat";
    public static int initialDelay = 2000;
    public static int delay = 2000;
    private WebSocketService dataSender;
    private long lastRunTime = System.currentTimeMillis();
    /**
     * Keyed by collector name with GarbageCollectorStat values. Entries persist between runs and
     * nothing here removes them, so a collector that stops appearing keeps its last stat in every
     * later send.
     */
    private final Map gcStats = new HashMap();

    public GarbageCollectionStat(AgentConfig agentConfig) {
        super(agentConfig);

        boolean isPushTransactionNoDelay = agentConfig.isPushTransactionNoDelay();
        if (isPushTransactionNoDelay) {
            // initialDelay is static, so zeroing it here changes the first-run delay for the whole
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
            LOG.debug(serviceName + " **** init");
        }
        dataSender = (WebSocketService) ServiceLocator.getService(WebSocketService.serviceName);
    }

    @Override
    public void start() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(serviceName + " **** Start");
        }
    }

    @Override
    public void stop() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(serviceName + " **** Stop");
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

        List gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (Iterator iterator = gcBeans.iterator(); iterator.hasNext(); ) {
            GarbageCollectorMXBean bean = (GarbageCollectorMXBean) iterator.next();

            // A name not yet in the map gets a new stat built from the bean. update is only called
            // for names already stored, so a collector is never both created and updated in the
            // same run.
            GarbageCollectorStat gc = (GarbageCollectorStat) gcStats.get(bean.getName());
            if (gc == null) {
                gc = new GarbageCollectorStat(bean);
                gcStats.put(bean.getName(), gc);
            } else {
                gc.update(bean);
            }
        }

        long now = System.currentTimeMillis();
        if (!agentConfig.isWithoutServer()) {
            if (KhanAgent.getInstance().getAgentConfig().running) {
                // The list is filled from the map's key set, so its order follows HashMap
                // iteration and is not fixed between JVMs.
                List gc = new ArrayList();
                for (Iterator iterator = gcStats.keySet().iterator(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    gc.add(gcStats.get(key));
                }

                // Arrays.asList(gc) wraps the whole list as a single element, so the payload's
                // third entry is a one-element list holding the list of stats.
                dataSender.sendDataToServer("rt.gc", Arrays.asList(lastRunTime, now, Arrays.asList(gc)));
            }
        }
        // The window advances even when the send was skipped. The stats themselves were still
        // updated this run.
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
