/*
 * Reads connection pool figures from jboss.jca ManagedConnectionPool MBeans on the platform MBean
 * server and turns each pool into a DataSourceData. Each pool's "name" key is filtered by the
 * AgentConfig include and exclude rules, then MaxSize, ConnectionCount, AvailableConnectionCount
 * and InUseConnectionCount are read from the same MBean. The prepared-statement fields are set to
 * zero, since no cache figures are read here. reportErrors is shared across calls and cleared
 * after the first warning.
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

public class JBossPoolStats implements DataSourceCollector {

	private MBeanServer mBeanServer;
	private boolean reportErrors = true;
	private static final List EMPTY_LIST = new ArrayList(0);

	private AgentConfig agentConfig;
	protected static Logger2 LOG = LoggerFactory2.getLogger();

	public JBossPoolStats(){
		KhanAgent agent = KhanAgent.getInstance();
		agentConfig = agent.getAgentConfig();
	}

	@Override
	public List collectStats() {
		List<DataSourceData> result = new ArrayList<DataSourceData>();

		try {
			mBeanServer = ManagementFactory.getPlatformMBeanServer();
			ObjectName base = ObjectName
					.getInstance("jboss.jca:service=ManagedConnectionPool,*");
			Set mBeans = mBeanServer.queryMBeans(base, null);

			if (mBeans != null && mBeans.size() == 0) {
			}

			Iterator it = mBeans.iterator();

			while (it.hasNext()) {
				try {
					DataSourceData dataSourceData = new DataSourceData();

					ObjectName objName = ((ObjectInstance) it.next())
							.getObjectName();

					// The "name" key of the object name is the pool name reported and matched
					// against the config rules.
					String name = objName.getKeyProperty("name");

					// A pool is kept only if it matches an include rule and no exclude rule.
					if (!agentConfig.matchesPoolStatInclude(name)
							|| agentConfig.matchesPoolStatExclude(name))
						continue;

					dataSourceData.setName(name);
					// get statistics from object
					Integer maxCount = (Integer) mBeanServer.getAttribute(
							objName, "MaxSize");
					if (maxCount == null)
						maxCount = 0;
					Integer activeCount = (Integer) mBeanServer.getAttribute(
							objName, "ConnectionCount");
					// These two attributes are read as Long and narrowed with intValue; a value
					// above 2147483647 would wrap to a negative int.
					Long availableCount = (Long) mBeanServer.getAttribute(
							objName, "AvailableConnectionCount");
					Long inUseCount = (Long) mBeanServer.getAttribute(objName,
							"InUseConnectionCount");

					dataSourceData.setActiveCount(activeCount);
					dataSourceData.setAvailableCount(availableCount.intValue());
					dataSourceData.setInUseCount(inUseCount.intValue());
					dataSourceData.setMaxCount(maxCount);
					// Zeros keep the four Long fields non-null, so writeJSONString can unbox them
					// and still write nine positions.
					dataSourceData.setPstmtAccessCount(0L);
					dataSourceData.setPstmtSize(0L);
					dataSourceData.setPstmtHitCount(0L);
					dataSourceData.setPstmtMissCount(0L);
					result.add(dataSourceData);

				} catch (InstanceNotFoundException instanceNotFoundException) {
					// Unlike the datasource collector, the flag is cleared at the first missing
					// instance, so later ones in the same call are not logged.
					if (reportErrors){
						if (LOG.isWarnEnabled()) {
							LOG.warn("Datasource Instance Not Found : ",
									instanceNotFoundException);
						}
						reportErrors = false;
					}

				}
			}
			
		} catch (Exception e) {
			// Logs the first failure only, then returns whatever pools were collected before it.
			if (reportErrors){
				if (LOG.isWarnEnabled()) {
					LOG.warn("Datasource Instance Not Found : ",
							e);
				}
				reportErrors = false;
			}

		}
		return result;
	}

	/**
	 * Exceptions are swallowed and the finally block writes whatever list is held, the shared
	 * empty list when no pool was collected.
	 */
	@Override
	public void writeJSONString(Writer out) throws IOException {
		List dataSources = new ArrayList();
		try {
			dataSources = this.collectStats();
			if(dataSources.size()==0)
				dataSources = EMPTY_LIST;
		} catch (Exception e){
		} finally {
			JSONArray.writeJSONString(dataSources, out);
		}
	}

}
