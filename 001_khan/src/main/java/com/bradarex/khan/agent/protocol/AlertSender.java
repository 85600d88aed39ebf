/*
 * Builds a broadcast command describing an alert from this agent and hands it to the web socket
 * service found through ServiceLocator. Any failure, including a missing service, is logged and
 * swallowed, so callers never see an exception.
 */
package com.bradarex.khan.agent.protocol;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.service.command.Command;
import com.bradarex.khan.agent.service.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

public class AlertSender {
    public static void sendAlert(int alertCode, Map param) {
        sendAlert(alertCode, param, null);
    }

    /**
     * Param is copied into a new HashMap, so a null param throws inside the try and is only
     * logged. Response is optional and copied only when given.
     */
    public static void sendAlert(int alertCode, Map param, Map response) {
        try {
            WebSocketService webSocketService = (WebSocketService) ServiceLocator.getService(WebSocketService.serviceName);
            Command command = new Command();
            command.setCreated(System.currentTimeMillis());
            command.setUpdated(System.currentTimeMillis());
            command.setCommand(alertCode);
            command.setBroadCast(true);
            command.setTargetAgentType("WAS");
            command.setTargetInstanceId(KhanAgent.agentConfig.getInstanceId());
            command.setTargetIp(KhanAgent.agentConfig.getAgentIp());
            command.setParam(new HashMap(param));
            if (response != null) {
                command.setResponse(new HashMap(response));
            }
            webSocketService.sendCommandResponse(command);
        } catch (Exception ex) {
            LoggerFactory2.getLogger().error("sendAlert", ex);
        }
    }

}
