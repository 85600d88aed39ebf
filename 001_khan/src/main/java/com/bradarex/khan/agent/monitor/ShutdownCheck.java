/*
 * Checks on a schedule whether the agent's internal services can be stopped. On each run it asks
 * the ServiceManager to stop the services only when push-without-delay and stop-after-execute are
 * both set in config and ActiveTransactions reports no active transaction; otherwise it does
 * nothing. Unlike the samplers, it has no stopping guard and no sender, and its delay is not
 * changed by config.
 */
package com.bradarex.khan.agent.monitor;

import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.service.AbstractService;
import com.bradarex.khan.agent.service.ServiceListener;
import com.bradarex.khan.agent.service.ServiceLocator;
import com.bradarex.khan.agent.transaction.ActiveTransactions;

public class ShutdownCheck extends AbstractService implements ServiceListener {
    public static boolean enabled = true;
    public static String serviceName = "ShutdownCheck";
    public static int initialDelay = 3000;
    public static int delay = 3000;

    public ShutdownCheck(AgentConfig agentConfig) {
        super(agentConfig);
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
            LOG.debug("ShutdownCheck **** init");
        }
    }

    @Override
    public void start() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("ShutdownCheck **** Start");
        }
    }

    @Override
    public void stop() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("ShutdownCheck **** Stop");
        }
    }

    @Override
    public void execute() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(">> ShutdownCheck/execute/service name=" + getName());
        }

        // All three conditions must hold. With either config switch off, this never stops
        // anything, whatever the transaction count.
        if (agentConfig.isPushTransactionNoDelay() && agentConfig.isStopServicesAfterExecute()
                && !ActiveTransactions.hasActiveTransactions()) {
            LOG.info("Stop internal services because there are no active transactions.");
            ServiceLocator.getServiceManager().stopServices();
        }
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
