/*
 * Contract for registering services by name and starting or stopping them all together or one at a
 * time, with a flag showing that shutdown has begun.
 */
package com.bradarex.khan.agent.service;

import java.net.URISyntaxException;

public interface ServiceManager {
    public void initServices();

    public void startServices() throws URISyntaxException;

    public void stopServices();

    public void startService(String serviceName) throws URISyntaxException;

    public void stopService(String serviceName);

    public boolean isStopping();

    public void addService(Service service);

    public Service getService(String serviceName);
}
