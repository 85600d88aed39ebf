package com.bradarex.khan.agent.util;

import com.bradarex.khan.agent.service.command.Command;

/**
 * The reply to a server command: ["cmd.response", "", command], the category WebSocketService
 * sends as an ALERT_ACK.
 */
public class CommandSerializer {

    public static String serialize(Command command) {
        return MetricSerializer.serialize("cmd.response", "", command);
    }
}
