/*
 * Static holder for the single ServiceManager, used for service lookups across the agent.
 */
package com.bradarex.khan.agent.service;

public class ServiceLocator {
    private static ServiceManager serviceManager;

    public static ServiceManager getServiceManager() {
        return serviceManager;
    }

    public static void setServiceManager(ServiceManager serviceManager) {
        // Null is ignored, so once a manager is set it cannot be cleared.
        if (serviceManager != null) {
            ServiceLocator.serviceManager = serviceManager;
        }
    }

    public static Service getService(String serviceName) {
        // Throws NullPointerException if no manager has been set.
        return serviceManager.getService(serviceName);
    }

    public static void addService(Service service) {
        serviceManager.addService(service);
    }
}
