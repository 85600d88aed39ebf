/*
 * Reads connection-pool counts from the Hikari MBeans on the platform MBean server and appends one
 * DataSourceData per pool to a list the caller supplies. collectIfEnabled runs collectStats only
 * when the static enabled flag is set. collectStats queries every "Pool (name)" MBean, takes the
 * pool name from between the parentheses of its canonical name, and passes that name to
 * getMaxPoolSize to read the matching "PoolConfig (name)" MBean. Any exception ends the pass, but
 * pools already added stay in the list, and the static reportErrors flag means only the first
 * failure is ever logged.
 */
package com.bradarex.khan.agent.pool.hikari;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.datasource.DataSourceData;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class HikariStatsCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();
    /**
     * Read only by collectIfEnabled. It starts false, so nothing is collected through that entry
     * point until other code sets it.
     */
    public static boolean enabled = false;
    /**
     * Static, so once cleared after the first logged failure, every later failure in collectStats
     * is swallowed silently for the life of the class.
     */
    private static boolean reportErrors = true;

    public static void collectIfEnabled(List pools) {
        if(enabled) {
            collectStats(pools);
        }
    }
    /**
     * Adds entries to pools rather than replacing its contents, so the caller must clear it
     * between passes, and the list must accept add.
     */
    public static void collectStats(List pools) {
        MBeanServer mbserver = ManagementFactory.getPlatformMBeanServer();
        try {
            // The wildcard inside the type value matches every pool MBean registered under the
            // com.zaxxer.hikari domain.
            ObjectName poolCheckQuery = new ObjectName("com.zaxxer.hikari:type=Pool (*)");
            Set results = mbserver.queryMBeans(poolCheckQuery, null);
            if(results != null || results.size() > 0) {
                final Iterator it = results.iterator();
                while(it.hasNext()) {
                    String poolName = "";
                    final ObjectInstance instance = (ObjectInstance) it.next();
                    ObjectName poolObjectName = instance.getObjectName();
                    String poolNameString = poolObjectName.getCanonicalName();
                    if(poolNameString != null) {
                        DataSourceData data = new DataSourceData();

                        // Example: a canonical name "com.zaxxer.hikari:type=Pool (mypool)" gives
                        // startIndex at "(" and endIndex at the last ")", so poolName becomes
                        // "mypool". With no parentheses, poolName stays "".
                        int startIndex = poolNameString.indexOf("(");
                        int endIndex = poolNameString.lastIndexOf(")");
                        if(startIndex > -1 && endIndex > startIndex) {
                            poolName = poolNameString.substring(startIndex+1, endIndex);
                        }
                        data.setName(poolName);

                        // Looked up by the parsed name, so the config MBean must carry the same
                        // name in parentheses. The lookup gives 0 when the query does not match
                        // exactly one MBean.
                        int maxCount = getMaxPoolSize(mbserver, poolName);
                        // The mapping is not one-to-one by name: TotalConnections goes to the
                        // active count, IdleConnections to available, and ActiveConnections to
                        // in-use. A non-Integer attribute fails the cast, which ends the pass.
                        int activeCount = (Integer) mbserver.getAttribute(poolObjectName, "TotalConnections");
                        int availableCount = (Integer) mbserver.getAttribute(poolObjectName, "IdleConnections");
                        int inUseCount = (Integer) mbserver.getAttribute(poolObjectName, "ActiveConnections");

                        data.setActiveCount(activeCount);
                        data.setAvailableCount(availableCount);
                        data.setInUseCount(inUseCount);
                        data.setMaxCount(maxCount);
                        // No prepared-statement figures are read from these MBeans, so all four
                        // are reported as zero.
                        data.setPstmtAccessCount(0L);
                        data.setPstmtSize(0L);
                        data.setPstmtHitCount(0L);
                        data.setPstmtMissCount(0L);

                        pools.add(data);
                    }
                }
            }
        } catch (Exception e) {
            // Both the level check and the flag must pass before anything is logged, and the flag
            // is cleared either way.
            if(reportErrors) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Can't get hikari datasource stats: ", e);
                }
                reportErrors = false;
            }
        }
    }
    /**
     * Builds the exact "PoolConfig (name)" object name and reads MaximumPoolSize only when the
     * query matches exactly one MBean; otherwise it returns 0. Exceptions are rethrown unchanged
     * to collectStats.
     */
    private static int getMaxPoolSize(MBeanServer mbserver, String name) throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, MalformedObjectNameException, ReflectionException {
        try {
            ObjectName poolCheckQuery = new ObjectName("com.zaxxer.hikari:type=PoolConfig (" + name + ")");
            Set results = mbserver.queryMBeans(poolCheckQuery, null);
            int max = 0;
            // Because the size must be exactly 1, the loop body runs at most once.
            if(results != null && results.size() == 1) {
                final Iterator it = results.iterator();

                while(it.hasNext()) {
                    final ObjectInstance instance = (ObjectInstance) it.next();
                    ObjectName obj = instance.getObjectName();

                    max = (Integer) mbserver.getAttribute(obj, "MaximumPoolSize");
                }
            }
            return max;
        } catch(Exception e) {
            throw e;
        }
    }
}
