/*
 * Picks and caches one data source statistics collector for the running server. getCollector
 * builds it through createCollector on first use and hands back that same instance afterward.
 * createCollector checks the pool stat setting first, then tests the detected server kinds in a
 * fixed order and falls back to an empty collector.
 */
package com.bradarex.khan.agent.datasource;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.util.ServerDetector;

public class DataSourceCollectorFactory {

    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private static DataSourceCollector collector;
    /**
     * Once set, the cached collector is kept, so a later change to the config or to server
     * detection has no effect here.
     */
    public static DataSourceCollector getCollector() {
        if(collector == null) {
            collector = createCollector();
        }
        return collector;
    }

    public static DataSourceCollector createCollector() {
        ServerDetector serverDetector = ServerDetector.getInstance();
        if(LOG.isDebugEnabled()) {
            LOG.debug(">>>>> serverDetector=" + serverDetector.getServerName());
        }

        if(!KhanAgent.getInstance().getAgentConfig().isPoolStatEnabled() ) {
            return new EmptyDataSourceStats();
        }
        else if (ServerDetector.isJBoss7()) {
            return new JBossDataSourceStats();
        }
        else if (ServerDetector.isJBoss5()) {
            return new JBossPoolStats();
        }
        else if (ServerDetector.isTomcat()) {
            return new TomcatDataSourceCollector();
        }
        else if (ServerDetector.isWebLogic()) {
            return new WebLogicDataSourceCollector();
        }
        else if (ServerDetector.isJeus()) {
            return new JeusDataSourceCollector();
        }
        else if (ServerDetector.isResin()) {
            return new ResinDataSourceCollector();
        }
        // Reached when none of the listed server kinds matches.
        return new EmptyDataSourceStats();
    }
}
