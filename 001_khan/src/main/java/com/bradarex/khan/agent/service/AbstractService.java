/*
 * Base for services, holding the agent config and a logger; subclasses supply the timing and
 * lifecycle methods.
 */
package com.bradarex.khan.agent.service;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.config.AgentConfig;

public abstract class AbstractService implements Service {
    protected Logger2 LOG = LoggerFactory2.getLogger();

    public static String name = "abstract";
    protected AgentConfig agentConfig;
    /**
     * Set through setState; nothing in this class reads it.
     */
    private int state = 0;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public abstract int getInitialDelay();

    @Override
    public abstract int getDelay();

    public void setState(int state) {
        this.state = state;
    }

    public AbstractService(AgentConfig agentConfig) {
        this.agentConfig = agentConfig;
    }

    @Override
    public boolean isStopping() {
        return ServiceLocator.getServiceManager().isStopping();
    }
}
