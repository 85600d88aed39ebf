package com.bradarex.khan.agent;

import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.service.ServiceLocator;
import com.bradarex.khan.agent.service.ServiceManager;

/**
 * 에이전트 본체: 설정(agentConfig)을 들고, 서비스들을 시작하고 멈춘다.
 * 어떤 에이전트 클래스보다 먼저 getInstance() 가 null 이 아니어야 한다.
 */
public class KhanAgent {

    private static final KhanAgent instance = new KhanAgent();

    public static AgentConfig agentConfig;

    public static volatile boolean initialized = false;

    public static KhanAgent getInstance() {
        return instance;
    }

    public AgentConfig getAgentConfig() {
        return agentConfig;
    }

    public void shutdown() {
        ServiceManager serviceManager = ServiceLocator.getServiceManager();
        if (serviceManager != null) {
            serviceManager.stopServices();
        }
    }
}
