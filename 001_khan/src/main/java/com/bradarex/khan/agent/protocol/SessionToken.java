/*
 * Keeps the current session token, its validity flag and the session id in static fields shared by
 * the whole agent. The most recently constructed instance is the one getInstance returns.
 */
package com.bradarex.khan.agent.protocol;

import com.bradarex.khan.agent.config.AgentConfig;

import lombok.SneakyThrows;

public class SessionToken {
    private static boolean tokenValid = false;
    private static SessionToken instance = null;
    private static String token = null;
    private static String sessionId = null;
    private AgentConfig agentConfig;

    public SessionToken(final AgentConfig agentConfig) {
        this.agentConfig = agentConfig;
        instance = this;
    }

    @SneakyThrows
    public static SessionToken getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new Exception("Token is not set.");
        }
    }

    public static boolean isTokenValid() {
        return tokenValid;
    }

    public static void setTokenValid(boolean valid) {
        tokenValid = valid;
    }

    public String getToken() {
        return token;
    }

    /**
     * Setting a token marks it valid and flags the agent config as running; clearToken reverses
     * both.
     */
    public void setToken(String token) {
        SessionToken.token = token;
        setTokenValid(true);
        this.agentConfig.running = true;
    }

    public void clearToken() {
        token = null;
        setTokenValid(false);
        this.agentConfig.running = false;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        SessionToken.sessionId = sessionId;
    }
}
