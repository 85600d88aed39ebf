/*
 * Reads JDBC pool statistics from WebLogic runtime MBeans on the platform MBean server and writes
 * them as a JSON array. collectStats first looks for connection pool runtime beans, falling back
 * to data source runtime beans, and filters each by its Name key against the include and exclude
 * patterns. For each kept bean it finds the maximum capacity, then reads connection and prepared
 * statement cache counts from the matching data source runtime bean. writeJSONString calls
 * collectStats and serializes the list. Errors are logged once per collector through reportErrors.
 */
package com.bradarex.khan.agent.datasource;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.org.json.simple.JSONArray;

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

public class WebLogicDataSourceCollector implements DataSourceCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private static final List EMPTY_LIST = new ArrayList(0);
    // true until the first lookup failure has been logged
    private boolean reportErrors = true;

    private MBeanServer mBeanServer;
    private AgentConfig agentConfig;
    public WebLogicDataSourceCollector() {
        this.agentConfig = KhanAgent.getInstance().getAgentConfig();

    }

    @Override
    public List collectStats() {
        List stats = new ArrayList();
        try {
            mBeanServer = ManagementFactory.getPlatformMBeanServer();

            ObjectName oName = ObjectName.getInstance("com.bea:ServerRuntime=*,Name=*,Type=JDBCConnectionPoolRuntime");
            Set<ObjectInstance> mBeans = mBeanServer.queryMBeans(oName, null);
            // Data source runtime beans are used only when no connection pool runtime bean exists.
            if(mBeans == null || mBeans.size() == 0) {
                oName = ObjectName.getInstance("com.bea:ServerRuntime=*,Name=*,Type=JDBCDataSourceRuntime");
                mBeans = mBeanServer.queryMBeans(oName, null);
            }

            for(ObjectInstance instance : mBeans) {
                try {
                    DataSourceData stat = new DataSourceData();
                    ObjectName mBeanName = instance.getObjectName();
                    // Unlike the other collectors, the Name key is used as is, without stripping
                    // quotes.
                    String name = mBeanName.getKeyProperty("Name");

                    if(!agentConfig.matchesPoolStatInclude(name) || agentConfig.matchesPoolStatExclude(name)) {
                        continue;
                    }

                    stat.setName(name);
                    Integer maxCount = null;
                    try {
                        maxCount = (Integer) mBeanServer.getAttribute(mBeanName, "MaxCapacity");
                    }
                    catch (Exception de) {
                        // fall back to the connection pool params bean of the system resource
                        try {
                            // The pattern takes any domain name in Parent, and any failure of this
                            // lookup, a missing bean included, is swallowed.
                            String fqn = "com.bea:Name=" + name + ",Type=weblogic.j2ee.descriptor.wl.JDBCConnectionPoolParamsBean,Parent=[*]/JDBCSystemResources[" + name + "],Path=JDBCResource[" + name + "]/JDBCConnectionPoolParams";
                            oName = ObjectName.getInstance(fqn);
                            // Uses the first name the query returns. An empty result makes next()
                            // throw, which the catch below swallows, leaving the maximum null and
                            // so zero.
                            maxCount = (Integer) mBeanServer.getAttribute(mBeanServer.queryNames(oName, null).iterator().next(), "MaxCapacity");
                        }
                        catch (Exception de2) {

                        }
                    }
                    if(maxCount == null) {
                        maxCount = 0;
                    }

                    // The canonical name lists keys in lexical order, so Type comes last and the
                    // text before it keeps Name and ServerRuntime, e.g.
                    // com.bea:Name=ds1,ServerRuntime=s1,Type=JDBCConnectionPoolRuntime becomes
                    // com.bea:Name=ds1,ServerRuntime=s1.
                    String poolObjectQuery = mBeanName.getCanonicalName();
                    int start = poolObjectQuery.indexOf(",Type=");
                    String poolName = poolObjectQuery.substring(0, start);

                    // Counts are read from the data source runtime bean with the same Name and
                    // ServerRuntime, whichever query found the bean.
                    String query = poolName + ",Type=JDBCDataSourceRuntime";
                    oName = ObjectName.getInstance(query);

                    Integer activeCount = (Integer) mBeanServer.getAttribute(oName, "CurrCapacity");
                    Integer availableCount = (Integer) mBeanServer.getAttribute(oName, "NumAvailable");
                    Integer inUseCount = (Integer) mBeanServer.getAttribute(oName, "ActiveConnectionsCurrentCount");
                    // Cache counts are read through Number and widened to long, so any numeric
                    // attribute type works; a null value throws and ends the pass.
                    Long pstmtAccessCount = ((Number)mBeanServer.getAttribute(oName, "PrepStmtCacheAccessCount")).longValue();
                    Long pstmtSize = ((Number)mBeanServer.getAttribute(oName, "PrepStmtCacheCurrentSize")).longValue();
                    Long pstmtHitCount = ((Number)mBeanServer.getAttribute(oName, "PrepStmtCacheHitCount")).longValue();
                    Long pstmtMissCount = ((Number)mBeanServer.getAttribute(oName, "PrepStmtCacheMissCount")).longValue();

                    stat.setActiveCount(activeCount);
                    stat.setAvailableCount(availableCount);
                    stat.setInUseCount(inUseCount);
                    stat.setMaxCount(maxCount);

                    stat.setPstmtAccessCount(pstmtAccessCount);
                    stat.setPstmtSize(pstmtSize);
                    stat.setPstmtHitCount(pstmtHitCount);
                    stat.setPstmtMissCount(pstmtMissCount);

                    stats.add(stat);

                } catch (InstanceNotFoundException e) {
                    if(reportErrors) {
                        if(LOG.isWarnEnabled()) LOG.warn("Datasource Instance Not Found : ", e);
                        reportErrors = false;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure other than InstanceNotFoundException in a bean, such as a missing
            // attribute, ends the loop here; earlier pools are still returned.
            if(reportErrors) {
                if(LOG.isWarnEnabled()) LOG.warn("Datasource Instance Not Found : ", e);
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
            // Runs even after the catch returns, so the collected pools, the shared empty list or
            // an empty list is written.
            JSONArray.writeJSONString(stats, out);
        }
    }

}
