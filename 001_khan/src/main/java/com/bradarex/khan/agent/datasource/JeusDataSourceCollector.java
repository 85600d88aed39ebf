/*
 * Reads JDBC connection pool statistics from JEUS through the platform MBean server and writes
 * them as a JSON array. collectStats queries the JDBCResource beans and walks the connection pools
 * in each bean's stats attribute. It filters them by the configured include and exclude patterns
 * and maps their counts into DataSourceData records. writeJSONString calls collectStats and
 * serializes whatever list it returns. Failures are logged only once per collector, through the
 * shared reportErrors flag.
 */
package com.bradarex.khan.agent.datasource;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.util.NumberUtils;
import com.bradarex.khan.agent.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.JDBCConnectionPoolStats;
import javax.management.j2ee.statistics.JDBCStats;

/**
 * JDBC DataSource Stats in Jeus
 */
public class JeusDataSourceCollector implements DataSourceCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    /**
     * Shared list written in place of an empty result.
     */
    private static final List EMPTY_LIST = new ArrayList(0);
    // true until the first lookup failure has been logged
    private boolean reportErrors = true;

    private MBeanServer mBeanServer;
    private AgentConfig agentConfig;
    public JeusDataSourceCollector() {
        this.agentConfig = KhanAgent.getInstance().getAgentConfig();

    }

    @Override
    public List collectStats() {
        List stats = new ArrayList();
        try {
            mBeanServer = ManagementFactory.getPlatformMBeanServer();

            // The wildcard matches every JDBCResource bean in the JEUS domain, whatever its other
            // keys.
            ObjectName oName = ObjectName.getInstance("JEUS:j2eeType=JDBCResource,*");
            Set<ObjectInstance> mBeans = mBeanServer.queryMBeans(oName, null);

            if(mBeans != null && mBeans.size() == 0) {

            }

            for(ObjectInstance instance : mBeans) {
                try {
                    ObjectName mBeanName = instance.getObjectName();

                    // Only InstanceNotFoundException is caught per bean. Any other failure, such
                    // as a missing attribute or a failed cast, goes to the outer catch and ends
                    // the loop, keeping the pools already added.
                    JDBCStats mBeanStats = (JDBCStats)mBeanServer.getAttribute(mBeanName, "stats");

                    for (JDBCConnectionPoolStats poolStats : mBeanStats.getConnectionPools()) {
                        DataSourceData stat = new DataSourceData();

                        String name = StringUtils.stripQuotes(poolStats.getJdbcDataSource());
                        // A pool is kept only when it matches the include pattern and does not
                        // match the exclude pattern.
                        if(!agentConfig.matchesPoolStatInclude(name) || agentConfig.matchesPoolStatExclude(name)) {
                            continue;
                        }
                        Integer maxCount = (int) poolStats.getPoolSize().getUpperBound();
                        if(maxCount == null) {
                            maxCount = 0;
                        }
                        Integer activeCount = NumberUtils.toInteger(poolStats.getPoolSize().getCurrent());
                        Integer avail = NumberUtils.toInteger(poolStats.getFreePoolSize().getCurrent());
                        // In use is the current pool size minus the free size, e.g. 10 connections
                        // with 3 free gives 7.
                        Integer inuse = NumberUtils.toInteger(poolStats.getPoolSize().getCurrent() - poolStats.getFreePoolSize().getCurrent());

                        stat.setName(name);
                        stat.setActiveCount(activeCount);
                        stat.setAvailableCount(avail);
                        stat.setInUseCount(inuse);
                        stat.setMaxCount(maxCount);

                        // Prepared statement cache counts are not read for JEUS, so all four are
                        // zero.
                        stat.setPstmtAccessCount(Long.valueOf(0L));
                        stat.setPstmtSize(Long.valueOf(0L));
                        stat.setPstmtHitCount(Long.valueOf(0L));
                        stat.setPstmtMissCount(Long.valueOf(0L));

                        LOG.debug("datasource=" + stat);

                        stats.add(stat);
                    }

                } catch (InstanceNotFoundException e) {
                    // After the first warning the flag stays false, so later failures on this
                    // collector are silent.
                    if(reportErrors) {
                        if(LOG.isWarnEnabled()) LOG.warn("Datasource Instance Not Found : ", e);
                        reportErrors = false;
                    }
                }
            }
        } catch (Exception e) {
            if(reportErrors) {
                if(LOG.isErrorEnabled()) LOG.error("Datasource Instance Not Found : ", e);
                reportErrors = false;
            }
        }

        return stats;
    }


    @Override
    public void writeJSONString(Writer out) throws IOException {
        List stats = new ArrayList();

        try {
            stats = collectStats();

            if(stats.size() == 0) {
                // EMPTY_LIST
                stats = EMPTY_LIST;
            }
        } catch (Exception e) {
            return;
        } finally {
            // The finally block runs even after the catch returns, so a JSON array is written in
            // either case: the collected list, the shared empty list, or the fresh empty list if
            // collectStats threw.
            JSONArray.writeJSONString(stats, out);
        }
    }
}
