/*
 * Registers the agent's services by name and runs each started one as a repeating task on a shared
 * scheduler. The constructor only registers services, chosen by config flags. initServices calls
 * init on all of them, and startServices starts and schedules those whose shouldStart is true.
 * stopServices raises the stopping flag, stops every service, cancels all tasks and shuts the
 * scheduler down, and services read that flag through ServiceLocator. Single services can also be
 * started and stopped by name, with futuresByName keeping one task per name.
 */
package com.bradarex.khan.agent.service;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.monitor.ActiveTransactionService;
import com.bradarex.khan.agent.monitor.GarbageCollectionStat;
import com.bradarex.khan.agent.monitor.HeapStat;
import com.bradarex.khan.agent.monitor.MBeanStat;
import com.bradarex.khan.agent.monitor.ShutdownCheck;
import com.bradarex.khan.agent.protocol.WebSocketService;
import com.bradarex.khan.agent.stats.StatDispatchService;
import com.bradarex.khan.agent.tracers.DispatchService;
import com.bradarex.khan.agent.tracers.TracerService;
import com.bradarex.khan.agent.tracers.userbehavior.UserBehaviorAlertTask;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DefaultServiceManager implements ServiceManager {

    private Logger2 LOG = LoggerFactory2.getLogger();

    /**
     * Holds every future ever scheduled, including replaced ones, so stopServices can cancel all
     * of them. The copy-on-write list allows iteration while tasks are being added.
     */
    private final List scheduledFutures = new CopyOnWriteArrayList();

    /**
     * Keyed by getName, so a service whose name is already present replaces the earlier entry.
     */
    private final Map services = new HashMap();
    /**
     * Keyed by service name. Scheduling the same name again cancels the earlier future it
     * replaces, so one repeating task runs per name.
     */
    private HashMap futuresByName = new HashMap();

    private ScheduledExecutorService scheduler;
    private ExecutorService executor;

    private AgentConfig agentConfig;
    /**
     * Volatile so scheduler threads see the value stopServices writes.
     */
    private volatile boolean stopping = false;

    public DefaultServiceManager(final AgentConfig agentConfig) {
        // heap, GC, MBean stats
        addService(new HeapStat(agentConfig));
        addService(new GarbageCollectionStat(agentConfig));
        addService(new MBeanStat(agentConfig));
        addService(new StatDispatchService(agentConfig));
        addService(new ActiveTransactionService(agentConfig));
        // web socket service
        if (!agentConfig.isWithoutServer()) {
            // Registered only when the agent runs with a server.
            addService(new WebSocketService(agentConfig));
        }

        // tracer
        addService(new TracerService(agentConfig));
        addService(new DispatchService(agentConfig));

        // user behavior
        addService(new UserBehaviorAlertTask(agentConfig));

        // add shutdown check service
        if (agentConfig.isPushTransactionNoDelay() && agentConfig.isStopServicesAfterExecute()) {
            // Registered only when both flags are on.
            addService(new ShutdownCheck(agentConfig));
        }
        // Ten daemon threads, so scheduled services do not keep the JVM alive.
        scheduler = Executors.newScheduledThreadPool(10, new NamedThreadFactory("khan-svc-mgr", true));
    }

    public void scheduleService(final Service scheduledService, final TimeUnit unit) {
        Runnable task = new Runnable() {
            public Service service = scheduledService;

            @Override
            public void run() {
                // Catching Throwable keeps the task repeating, because with scheduleWithFixedDelay
                // an escaped exception would suppress all later runs.
                try {
                    service.execute();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(">> serviceManager/execute/end/service name=" + service.getName());
                    }

                } catch (Throwable ex) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error("Exception at Service Run service name=" + service.getName(), ex);
                    }
                }
            }
        };
        // Fixed delay counts from the end of each run. With an initial delay of 1000 and a delay
        // of 5000 in milliseconds, the first run starts at 1 s and each later run starts 5 s after
        // the previous one finishes.
        ScheduledFuture future = scheduler.scheduleWithFixedDelay(task, scheduledService.getInitialDelay(), scheduledService.getDelay(), unit);
        ScheduledFuture earlier = (ScheduledFuture) futuresByName.put(scheduledService.getName(), future);
        if (earlier != null) {
            // False lets a run already in progress finish.
            earlier.cancel(false);
        }
        scheduledFutures.add(future);
    }

    @Override
    public void initServices() {
        for (Service service : (Collection<Service>) getServices().values()) {
            service.init();
        }
    }

    @Override
    public void startServices() throws URISyntaxException {
        for (Service service : (Collection<Service>) getServices().values()) {
            // start runs on the caller's thread before the first scheduled execute.
            if (service.shouldStart()) {
                service.start();
                scheduleService(service, TimeUnit.MILLISECONDS);
                LOG.info("Service started : " + service.getName());
            }
        }
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    @Override
    public void stopServices() {
        // Set first so tasks still running see isStopping true while services stop.
        stopping = true;
        for (Service service : (Collection<Service>) getServices().values()) {
            service.stop();
        }
        try {
            for (Iterator i = scheduledFutures.iterator(); i.hasNext(); ) {
                ScheduledFuture future = (ScheduledFuture) i.next();
                // True interrupts tasks that are running.
                future.cancel(true);
            }
        } catch (Exception e) {
            LOG.warn("Exception stop services", e);
        }
        scheduler.shutdownNow();
        try {
            // Waits at most five seconds; a timeout is only logged.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                LOG.warn("Pool scheduler termination timeout expired");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status that the catch swallowed.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void startService(String serviceName) throws URISyntaxException {
        // An unregistered name yields null, and start then throws NullPointerException.
        Service service = (Service) services.get(serviceName);
        service.start();
        scheduleService(service, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stopService(String serviceName) {
        Service service = (Service) services.get(serviceName);
        service.stop();
        ScheduledFuture f = (ScheduledFuture) futuresByName.get(serviceName);
        if (f != null) {
            f.cancel(true);
        }
        // Removing the entry means a later startService schedules without cancelling anything.
        futuresByName.remove(serviceName);
    }

    @Override
    public synchronized void addService(Service service) {
        services.put(service.getName(), service);
    }

    private Map getServices() {
        // Read-only view over the live map, used by the lifecycle loops.
        return Collections.unmodifiableMap(this.services);
    }

    @Override
    public Service getService(String serviceName) {
        return (Service) services.get(serviceName);
    }

}
