/*
 * Samples active-transaction timings on a schedule and pushes them to the server as a time window.
 * init looks up the WebSocket sender from the ServiceLocator, so init must run before the first
 * execute. Each execute collects the timings and sends [lastRunTime, now, timings] when the agent
 * has a server and is running. It then advances lastRunTime, so consecutive windows join end to
 * start.
 */
package com.bradarex.khan.agent.monitor;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.protocol.WebSocketService;
import com.bradarex.khan.agent.service.AbstractService;
import com.bradarex.khan.agent.service.ServiceListener;
import com.bradarex.khan.agent.service.ServiceLocator;
import com.bradarex.khan.agent.transaction.ActiveTransactions;
import com.bradarex.khan.agent.transaction.ApdexCounter;

import java.util.Arrays;

public class ActiveTransactionService extends AbstractService implements ServiceListener {

    /**
     * These are static, so the enable flag, name and delays are shared by every instance;
     * shouldStart and the delay getters read them.
     */
    public static boolean enabled = true;
    public static String serviceName = "ActiveTransactionService";
    public static int initialDelay = 2000;
    public static int delay = 2000;
    private WebSocketService dataSender;
    /**
     * The first reported window starts at construction time, so it runs from construction to the
     * first execute.
     */
    private long lastRunTime = System.currentTimeMillis();


    public ActiveTransactionService(AgentConfig agentConfig) {
        super(agentConfig);

        boolean isPushTransactionNoDelay = agentConfig.isPushTransactionNoDelay();
        if (isPushTransactionNoDelay) {
            // initialDelay is static, so this sets the first-run delay to zero for the whole
            // class, not just this instance.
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
            LOG.debug("ActiveTransactionService **** init");
        }
        dataSender = (WebSocketService) ServiceLocator.getService(WebSocketService.serviceName);
    }

    @Override
    public void start() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("ActiveTransactionService **** Start");
        }
    }

    @Override
    public void stop() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("ActiveTransactionService **** Stop");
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

        ApdexCounter activeTimes = ActiveTransactions.collectActiveTimes();

        long now = System.currentTimeMillis();
        // Nothing is sent without a server or while the agent is not running, but the sample is
        // still collected.
        if (!agentConfig.isWithoutServer()) {
            if (KhanAgent.getInstance().getAgentConfig().running) {
                dataSender.sendDataToServer("rt.activeTran", Arrays.asList(lastRunTime, now, activeTimes));
            }
        }
        // This is advanced even when nothing was sent, so a skipped window is not folded into the
        // next one.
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
