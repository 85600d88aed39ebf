/*
 * Gathers a batch of JVM and application statistics on each run and pushes them to the server as
 * one record. Five basic sections are always included: active users, class loading, file
 * descriptors, process CPU and threads. Three detailed sections (data sources, web sessions and
 * session-manager stats) are filled only once UserCounter.first is set and more than
 * statsIntervalMillis has passed since the first run; otherwise they are empty lists. The record
 * therefore always has eight sections in the same order. Any exception in a run is logged and
 * swallowed, so later runs still happen; in that case lastRunTime is not advanced and the next
 * window starts from the older time.
 */
package com.bradarex.khan.agent.monitor;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.jvm.ClassLoadingStatsCollector;
import com.bradarex.khan.agent.jvm.FileDescriptorCollector;
import com.bradarex.khan.agent.jvm.ProcessCpuCollector;
import com.bradarex.khan.agent.jvm.ThreadStatsCollector;
import com.bradarex.khan.agent.datasource.DataSourceCollector;
import com.bradarex.khan.agent.datasource.DataSourceCollectorFactory;
import com.bradarex.khan.agent.pool.hikari.HikariStatsCollector;
import com.bradarex.khan.agent.session.server.SessionCollector;
import com.bradarex.khan.agent.session.server.SessionCollectorFactory;
import com.bradarex.khan.agent.session.SessionStatsCollector;
import com.bradarex.khan.agent.protocol.WebSocketService;
import com.bradarex.khan.agent.service.AbstractService;
import com.bradarex.khan.agent.service.ServiceListener;
import com.bradarex.khan.agent.service.ServiceLocator;
import com.bradarex.khan.agent.stats.ActiveUser;
import com.bradarex.khan.agent.tracers.user.UserCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MBeanStat extends AbstractService implements ServiceListener {

    public static boolean enabled = true;
    public static String serviceName = "MBeanStat";
    /**
     * 10000 ms before the first run, where the other samplers in this package wait 2000 ms.
     */
    public static int initialDelay = 10000;
    public static int delay = 2000;
    /**
     * 30000 ms. The detailed sections stay empty until a run happens more than this long after
     * firstRunTime.
     */
    public static int statsIntervalMillis = 1000*30;
    /**
     * -1 means no run has happened yet. The first execute that gets past the stopping check
     * replaces it with that run's time.
     */
    public long firstRunTime = -1;
    private WebSocketService dataSender;
    private long lastRunTime = System.currentTimeMillis();

    private DataSourceCollector dataSourceCollector;
    private SessionCollector webStatsCollector;
    private SessionStatsCollector sessionStatsCollector;

    public MBeanStat(AgentConfig agentConfig) {
        super(agentConfig);

        boolean isPushTransactionNoDelay = agentConfig.isPushTransactionNoDelay();
        // initialDelay is static, so this zeroes the first-run delay for the whole class.
        if (isPushTransactionNoDelay)
            initialDelay = 0;
    }

    @Override
    public void logError(String msg) {
    }

    @Override
    public void logInfo(String msg) {
    }

    @Override
    public String getName() {
        return serviceName;
    }

    @Override
    public void init() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(serviceName + " **** init");
        }
        dataSender = (WebSocketService) ServiceLocator.getService(WebSocketService.serviceName);
    }

    @Override
    public void start() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(serviceName + " **** Start");
        }
    }

    @Override
    public void stop() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(serviceName + " **** Stop");
        }
    }

    @Override
    public void execute() {
        try {
            // A stopping run returns before touching firstRunTime or lastRunTime.
            if (isStopping()) {
                return;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(">> execute/service name=" + getName());
            }

            long now = System.currentTimeMillis();
            if (firstRunTime == -1)
                firstRunTime = now;

            if (!agentConfig.isWithoutServer()) {
                if (KhanAgent.getInstance().getAgentConfig().running) {

                    List data = new ArrayList();

                    // Sections are positional within the list, so reordering or inserting an add
                    // shifts every later index in the record.
                    data.add(ActiveUser.create());
                    data.add(ClassLoadingStatsCollector.createClassLoadingStats());
                    data.add(FileDescriptorCollector.collectFileDescriptors());
                    data.add(ProcessCpuCollector.collectProcessCpu());
                    data.add(ThreadStatsCollector.collectThreadStats());

                    // Example with 2000 ms runs and the first run at t=0: at t=30000 the test is
                    // 30000 > 30000, which is false, so detailed stats first appear at t=32000,
                    // provided UserCounter.first is set by then.
                    if(UserCounter.first && now - firstRunTime > statsIntervalMillis) {
                        // The collectors are fetched again on every run that reads them, not
                        // before: their server detection and platform MBeanServer come after the
                        // server has started (embedded Resin installs its MBeanServer builder at
                        // start). Because sessionStatsCollector is new each time, its log-once
                        // flag resets on every run.
                        dataSourceCollector = DataSourceCollectorFactory.getCollector();
                        webStatsCollector = SessionCollectorFactory.getCollector();
                        sessionStatsCollector = new SessionStatsCollector();

                        // detailed stats are sent only after the initial interval has elapsed
                        List dataSourceStats = dataSourceCollector.collectStats();
                        // The same list object is passed here and then added to data, so anything
                        // this call puts into it is sent with the data-source stats.
                        HikariStatsCollector.collectIfEnabled(dataSourceStats);
                        data.add(dataSourceStats);
                        // Each session section becomes an empty list when its config switch is
                        // off, which keeps the section count fixed.
                        data.add(agentConfig.isActiveSessionCountEnabled() ? webStatsCollector.collectSessions() : new ArrayList());
                        data.add(agentConfig.isSessionManagerEnabled()  ? sessionStatsCollector.collectSessionStats() : new ArrayList());
                    } else {
                        // These are placeholders for the three detailed sections, so they keep the
                        // same positions on every run.
                        data.add(new ArrayList());
                        data.add(new ArrayList());
                        data.add(new ArrayList());
                    }

                    // Arrays.asList(data) makes the third entry a one-element list holding the
                    // eight sections.
                    dataSender.sendDataToServer("rt.mbean", Arrays.asList(lastRunTime, now, Arrays.asList(data)));
                }
            }
            lastRunTime = now;

        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                // Failures are logged on every failing run, not just the first.
                LOG.error("Exception on send MBeanStat," , e);

            }
        }

    }


    @Override
    public int getInitialDelay() {
        return initialDelay;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public boolean shouldStart() {
        return enabled;
    }
}
