/*
 * Reads JDBC data source statistics from Tomcat's Catalina DataSource MBeans on the platform MBean
 * server and writes them as a JSON array. collectStats queries the beans, skips pool and
 * connection beans, and filters the rest by the configured include and exclude patterns. It reads
 * each pool's maximum, active and idle counts into DataSourceData records and returns the list.
 * writeJSONString calls it and serializes the result. Errors are logged once per collector through
 * reportErrors.
 */
package com.bradarex.khan.agent.datasource;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.util.ServerDetector;
import com.bradarex.khan.agent.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * JDBC DataSource Stats in Tomcat
 */
public class TomcatDataSourceCollector implements DataSourceCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private static final List EMPTY_LIST = new ArrayList(0);
    // true until the first lookup failure has been logged
    private boolean reportErrors = true;

    /**
     * Read once at creation and used only in the constructor's debug log.
     */
    private String tomcatVersion = ServerDetector.getServerVersion();

    private MBeanServer mBeanServer;
    private AgentConfig agentConfig;
    public TomcatDataSourceCollector() {
        this.agentConfig = KhanAgent.getInstance().getAgentConfig();
        if(LOG.isDebugEnabled()) {
            LOG.debug("tomcatVersion=" + tomcatVersion);
        }
    }

    @Override
    public List collectStats() {
        List stats = new ArrayList();
        try {
            mBeanServer = ManagementFactory.getPlatformMBeanServer();

            // Matches every DataSource bean whose class key is javax.sql.DataSource, whatever its
            // other keys.
            ObjectName oName = new ObjectName("Catalina:type=DataSource,class=javax.sql.DataSource,*");
            Set<ObjectInstance> mBeans = mBeanServer.queryMBeans(oName, null);

            for(ObjectInstance instance : mBeans) {
                try {
                    DataSourceData stat = new DataSourceData();
                    ObjectName mBeanName = instance.getObjectName();
                    // dbcp2 registers its pool and connections under the data source's name with
                    // an extra connectionpool key; they are not data sources.
                    if (mBeanName.getKeyProperty("connectionpool") != null) {
                        continue;
                    }
                    String name = StringUtils.stripQuotes(mBeanName.getKeyProperty("name"));

                    if(!agentConfig.matchesPoolStatInclude(name) || agentConfig.matchesPoolStatExclude(name)) {
                        continue;
                    }

                    stat.setName(name);

                    // Starts at zero, but either lookup below replaces it. If the maxTotal lookup
                    // also fails, that exception is not caught per bean and ends the whole pass in
                    // the outer catch.
                    Integer maxCount = Integer.valueOf(0);
                    try {
                        maxCount = (Integer) mBeanServer.getAttribute(mBeanName, "maxActive");
                    } catch (AttributeNotFoundException e) {
                        // pools that expose maxTotal instead of maxActive
                        maxCount = (Integer) mBeanServer.getAttribute(mBeanName, "maxTotal");
                    }
                    // A null maximum is reported as zero.
                    if(maxCount == null) {
                        maxCount = 0;
                    }
                    Integer activeCount = (Integer) mBeanServer.getAttribute(mBeanName, "numActive");
                    Integer idleCount = (Integer) mBeanServer.getAttribute(mBeanName, "numIdle");
                    // Available counts both active and idle connections, e.g. 4 active and 6 idle
                    // give 10; a null numActive or numIdle makes the unboxing throw.
                    Integer availableCount = activeCount + idleCount;

                    // numActive is read a second time, so in use normally equals the active count.
                    Integer inUseCount = (Integer) mBeanServer.getAttribute(mBeanName, "numActive");

                    stat.setActiveCount(activeCount);
                    stat.setAvailableCount(availableCount);
                    stat.setInUseCount(inUseCount);
                    stat.setMaxCount(maxCount);

                    // Prepared statement cache counts are not read for Tomcat, so all four are
                    // zero.
                    stat.setPstmtAccessCount(Long.valueOf(0L));
                    stat.setPstmtSize(Long.valueOf(0L));
                    stat.setPstmtHitCount(Long.valueOf(0L));
                    stat.setPstmtMissCount(Long.valueOf(0L));

                    stats.add(stat);

                } catch (InstanceNotFoundException e) {
                    if(reportErrors) {
                        if(LOG.isWarnEnabled()) LOG.warn("Datasource Instance Not Found : ", e.getMessage());
                        reportErrors = false;
                    }
                }
            }
        } catch (Exception e) {
            // Reached by query failures and by any attribute failure other than
            // InstanceNotFoundException, which ends the loop; pools gathered so far are still
            // returned.
            if(reportErrors) {
                if(LOG.isErrorEnabled()) LOG.error("Can't get datasource stats: ", e);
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
            // Runs even after the catch returns, so a JSON array is written on every path that
            // reaches it.
            JSONArray.writeJSONString(stats, out);
        }
    }

}
