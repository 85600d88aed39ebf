/*
 * Reads connection pool statistics for JBoss datasources from the platform MBean server and turns
 * each into a DataSourceData. collectStats first checks the server root's serverState, then
 * queries plain and XA datasources, keeps names accepted by the AgentConfig include and exclude
 * rules, and reads pool counts from the ",statistics=pool" child and cache counts from the
 * ",statistics=jdbc" child. The reportErrors flag is shared across calls, so a missing instance or
 * outer failure is warned about once and then silenced. writeJSONString runs collectStats and
 * writes the list as a JSON array.
 */
package com.bradarex.khan.agent.datasource;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class JBossDataSourceStats implements DataSourceCollector {

	private MBeanServer mBeanServer;
	/**
	 * Starts true and is only ever cleared in this class, so once silenced the warnings stay off
	 * for this instance.
	 */
	private boolean reportErrors = true;
	private static final List EMPTY_LIST = new ArrayList(0);
	private AgentConfig agentConfig;
	/**
	 * Cached state string; null means no running state has been read yet, and a non-running read
	 * resets it to null.
	 */
	private String serverState = null;
	protected static Logger2 LOG = LoggerFactory2.getLogger();

	/**
	 * Needs the KhanAgent singleton to exist; the config is fetched once here and reused on every
	 * call.
	 */
	public JBossDataSourceStats() {
		KhanAgent agent = KhanAgent.getInstance();
		agentConfig = agent.getAgentConfig();
	}

	@Override
	public List collectStats() {
		List<DataSourceData> result = new ArrayList<DataSourceData>();
		// Set when any InstanceNotFoundException occurs during this call. It then clears
		// reportErrors, so later calls stop warning.
		boolean notFoundInThisCall = false;

		try {
			mBeanServer = ManagementFactory.getPlatformMBeanServer();

			// Runs only while no state is cached; a state other than "RUNNING" in upper case
			// resets the cache and returns an empty list. Any exception here is logged at error
			// level regardless of reportErrors, and collection carries on.
			if (serverState == null) {
				try {
					ObjectName base = ObjectName.getInstance("jboss.as:management-root=server");
					serverState = (String) mBeanServer.getAttribute(base, "serverState");

					if (!serverState.toUpperCase().equals("RUNNING")) {
						serverState = null;
						return result;
					}
				} catch (Exception e) {
					LOG.error(e.getMessage());
				}

			}

			try {
				ObjectName base = ObjectName.getInstance("jboss.as:management-root=server");
				// This check runs on every call, even after serverState is cached. Only "running",
				// in any letter case as above, lets collection continue.
				if (!((String) mBeanServer.getAttribute(base, "serverState")).equalsIgnoreCase("running"))
					return result;
			} catch (InstanceNotFoundException instanceNotFoundException) {
				// A missing root MBean does not stop collection; the datasource queries below
				// still run, and the flag later clears reportErrors.
				notFoundInThisCall = true;
				if (reportErrors) {
					if (LOG.isErrorEnabled()) {
						LOG.error(instanceNotFoundException.getMessage());
					}
				}
			}
			
			// The wildcard matches every MBean under the datasources subsystem whose data-source
			// key has any value.
			ObjectName base = ObjectName.getInstance("jboss.as:subsystem=datasources,data-source=*");
			Set mBeans = mBeanServer.queryMBeans(base, null);

			if (mBeans != null || mBeans.size() > 0) {

				Iterator it = mBeans.iterator();

				while (it.hasNext()) {
					try {
						DataSourceData dataSourceData = new DataSourceData();

						ObjectName objName = ((ObjectInstance) it.next()).getObjectName();
						
						// The data-source key of the object name is the name reported and matched
						// against the config rules.
						String name = objName.getKeyProperty("data-source");

						// A datasource is kept only if it matches an include rule and no exclude
						// rule.
						if (!agentConfig.matchesPoolStatInclude(name)
								|| agentConfig.matchesPoolStatExclude(name))
							continue;

						dataSourceData.setName(name);
						// get statistics from object
						base = ObjectName
								.getInstance(objName.getCanonicalName()
										+ ",statistics=pool");
						
						if (base == null)
							continue;

						// maxPoolSize comes from the datasource MBean itself, not the pool child;
						// a null value becomes 0, while the other three counts are unboxed by the
						// int setters.
						Integer maxCount = (Integer) mBeanServer.getAttribute(objName, "maxPoolSize");
						if (maxCount == null)
							maxCount = 0;
						Integer activeCount = (Integer) mBeanServer.getAttribute(base, "ActiveCount");
						Integer availableCount = (Integer) mBeanServer.getAttribute(base, "AvailableCount");
						Integer inUseCount = (Integer) mBeanServer.getAttribute(base, "InUseCount");

						base = ObjectName.getInstance(objName.getCanonicalName() + ",statistics=jdbc");
						// Casting to Number accepts Integer or Long attribute values before
						// converting to long.
						Long pstmtAccessCount = ((Number) mBeanServer.getAttribute(base, "PreparedStatementCacheAccessCount")).longValue();
						Long pstmtCurrentSize = ((Number) mBeanServer.getAttribute(base, "PreparedStatementCacheCurrentSize")).longValue();
						Long pstmtHitCount = ((Number) mBeanServer.getAttribute(base, "PreparedStatementCacheHitCount")).longValue();
						Long pstmtMissCount = ((Number) mBeanServer.getAttribute(base, "PreparedStatementCacheMissCount")).longValue();

						dataSourceData.setActiveCount(activeCount);
						dataSourceData.setAvailableCount(availableCount);
						dataSourceData.setInUseCount(inUseCount);
						dataSourceData.setMaxCount(maxCount);
						dataSourceData.setPstmtAccessCount(pstmtAccessCount);
						dataSourceData.setPstmtSize(pstmtCurrentSize);
						dataSourceData.setPstmtHitCount(pstmtHitCount);
						dataSourceData.setPstmtMissCount(pstmtMissCount);
						result.add(dataSourceData);

					} catch (InstanceNotFoundException instanceNotFoundException) {
						// Only this exception skips a single datasource; any other one leaves the
						// loop for the outer catch, which returns the entries added so far.
						notFoundInThisCall = true;
						if (reportErrors)
							if (LOG.isWarnEnabled())
								LOG.warn("Datasource Instance Not Found : ", instanceNotFoundException);
					}
				}
			}

			// Get XA Data Source
			base = ObjectName.getInstance("jboss.as:subsystem=datasources,xa-data-source=*");

			mBeans = mBeanServer.queryMBeans(base, null);

			// Returns early when there are no XA datasources, but still applies the once-only
			// warning rule from this call.
			if (mBeans == null || mBeans.size() == 0) {
				if (notFoundInThisCall)
					reportErrors = false;

				return result;
			}

			Iterator it = mBeans.iterator();

			while (it.hasNext()) {
				try {
					DataSourceData dataSourceData = new DataSourceData();

					ObjectName objName = ((ObjectInstance) it.next()).getObjectName();

					String name = objName.getKeyProperty("xa-data-source");

					if (!agentConfig.matchesPoolStatInclude(name)
							|| agentConfig.matchesPoolStatExclude(name))
						continue;

					dataSourceData.setName(name);
					// get statistics from object
					base = ObjectName.getInstance(objName.getCanonicalName()
							+ ",statistics=pool");
					
					if (base == null)
						continue;

					Integer maxCount = (Integer) mBeanServer.getAttribute(objName, "maxPoolSize");
					if (maxCount == null)
						maxCount = 0;
					Integer activeCount = (Integer) mBeanServer.getAttribute(base, "ActiveCount");
					Integer availableCount = (Integer) mBeanServer.getAttribute(base, "AvailableCount");
					Integer inUseCount = (Integer) mBeanServer.getAttribute(base, "InUseCount");
					
					base = ObjectName.getInstance(objName.getCanonicalName() + ",statistics=jdbc");
					Long pstmtAccessCount = ((Number) mBeanServer.getAttribute(base, "PreparedStatementCacheAccessCount")).longValue();
					Long pstmtCurrentSize = ((Number) mBeanServer.getAttribute(base, "PreparedStatementCacheCurrentSize")).longValue();
					Long pstmtHitCount = ((Number) mBeanServer.getAttribute(base, "PreparedStatementCacheHitCount")).longValue();
					Long pstmtMissCount = ((Number) mBeanServer.getAttribute(base, "PreparedStatementCacheMissCount")).longValue();

					dataSourceData.setActiveCount(activeCount);
					dataSourceData.setAvailableCount(availableCount);
					dataSourceData.setInUseCount(inUseCount);
					dataSourceData.setMaxCount(maxCount);
					dataSourceData.setPstmtAccessCount(pstmtAccessCount);
					dataSourceData.setPstmtSize(pstmtCurrentSize);
					dataSourceData.setPstmtHitCount(pstmtHitCount);
					dataSourceData.setPstmtMissCount(pstmtMissCount);
					result.add(dataSourceData);

				} catch (InstanceNotFoundException instanceNotFoundException) {
					notFoundInThisCall = true;
					if (reportErrors)
						if (LOG.isWarnEnabled())
							LOG.warn("XA Datasource Instance Not Found : ", instanceNotFoundException);
				}
			}
			// Clearing after both passes lets every missing instance in this call be warned about
			// before warnings stop.
			if (notFoundInThisCall)
				reportErrors = false;
			
		} catch (Exception e) {
			// Logs the first such failure, then silences later ones; the partial result is still
			// returned.
			if (reportErrors) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Datasource Instance Not Found : ", e);
				}
				reportErrors = false;
			}

		}
		return result;
	}

	/**
	 * Exceptions are swallowed and the finally block writes whatever list is held, the shared
	 * empty list when nothing was collected.
	 */
	@Override
	public void writeJSONString(Writer out) throws IOException {
		List dataSources = new ArrayList();
		try {
			dataSources = this.collectStats();
			if (dataSources.size() == 0)
				dataSources = EMPTY_LIST;
		} catch (Exception e) {
		} finally {
			JSONArray.writeJSONString(dataSources, out);
		}
	}

}
