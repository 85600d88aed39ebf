/*
 * Lifecycle contract for a managed service: init, then start, then execute repeated after
 * getInitialDelay and every getDelay, until stop.
 */
package com.bradarex.khan.agent.service;

import java.net.URISyntaxException;

public interface Service {
    public String getName();

    public void init();

    public void start() throws URISyntaxException;

    public void stop();

    public void execute();

    public int getInitialDelay();

    public int getDelay();

    public boolean shouldStart();

    public boolean isStopping();
}
