/*
 * Callback receiving informational and error log messages as plain strings.
 */
package com.bradarex.khan.agent.service;

public interface ServiceListener {
    void logInfo(String logMessage);

    void logError(String logMessage);
}
