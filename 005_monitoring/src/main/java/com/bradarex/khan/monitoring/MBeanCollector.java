/*
 * Opens a JMX remoting connection to a management server and copies OS, JVM, port, thread,
 * datasource and JMS queue readings into a Server object. Call connect first: every reader uses
 * the shared connection field, and close later releases the connector behind it. getMBeanData runs
 * the readers in a fixed order. Most readers throw on a JMX failure, which stops the ones after
 * them. The two thread readers swallow their errors instead. The datasource and queue readers also
 * record their list sizes in NumberStore.
 */
package com.bradarex.khan.monitoring;

import com.bradarex.khan.monitoring.model.DataSource;
import com.bradarex.khan.monitoring.model.Messaging;
import com.bradarex.khan.monitoring.model.NumberStore;
import com.bradarex.khan.monitoring.model.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jboss.logging.Logger;

/**
 * Collects a server's OS, JVM, port, thread, datasource and JMS queue
 * information over JMX.
 */
public class MBeanCollector {

	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Kept so close() can release the connector; the connection taken from it is what every reader
	 * queries.
	 */
	private JMXConnector jmxConnector;
	private MBeanServerConnection connection;

	public MBeanCollector() {}

	public void connect(String ip, int port, String username, String password) throws Exception {
		String urlString = "service:jmx:remoting-jmx://" + ip + ":" + port;
		if (logger.isDebugEnabled()) {
			logger.debug("jmxUrl=" + urlString);
		}

		JMXServiceURL serviceURL = new JMXServiceURL(urlString);

		Map<String, String[]> environment = new HashMap<String, String[]>();
		// The credentials go as a two-element array under JMXConnector.CREDENTIALS, the standard
		// key a JMX connector server reads for authentication.
		environment.put(JMXConnector.CREDENTIALS, new String[] { username, password });

		jmxConnector = JMXConnectorFactory.connect(serviceURL, environment);
		// Until this line runs, connection is null, so every reader depends on a successful
		// connect.
		connection = jmxConnector.getMBeanServerConnection();
	}

	public void close() throws IOException {
		// Requires a prior connect, since jmxConnector is only assigned there; the connection
		// obtained from it is unusable after this.
		jmxConnector.close();
	}

	/**
	 * Any exception ends the cycle at that reader, so Server fields set by later readers keep
	 * whatever values the object already held. socketBindings names the socket-binding group used
	 * by the port lookups.
	 */
	public void getMBeanData(boolean isStandalone, Server server, String socketBindings) throws Exception {

		getOSInfo(server);

		getServerInfo(server);

		getServerStatus(server);

		getPorts(server, socketBindings);

		getHeapUsedPercent(server);

		getThreadInfo(server);

		getThreadPoolInfo(server);

		getDataSourceInfo(server);

		getJMSQueueInfo(server);
	}

	private void getJMSQueueInfo(Server server) throws MalformedObjectNameException, IOException, MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, JSONException {
		if (logger.isDebugEnabled()) {
			logger.debug("====== jms queue info");
		}
		// The wildcard matches every jms-queue MBean under the hornetq server named default.
		ObjectName queueName = ObjectName.getInstance("jboss.as:subsystem=messaging,hornetq-server=default,jms-queue=*");
		Set queueNames = connection.queryMBeans(queueName, null);

		// An empty set is only logged: the loop adds nothing, the server gets an empty list and
		// the queue count becomes 0.
		if ((queueNames == null) || (queueNames.size() == 0)) {
			if (logger.isDebugEnabled()) {
				logger.debug("there is no queueNames info");
			}
		}

		List<Messaging> messagings = new ArrayList<Messaging>();

		Iterator i = queueNames.iterator();
		while (i.hasNext()) {
			Messaging messaging = new Messaging();

			ObjectName mbeanName = ((ObjectInstance) i.next()).getObjectName();
			if (logger.isDebugEnabled()) {
				logger.debug("jms-queue=" + mbeanName.getKeyProperty("jms-queue"));
			}
			messaging.setName(mbeanName.getKeyProperty("jms-queue"));

			// A missing count is treated as 0. intValue keeps only the low 32 bits of the long.
			Long messageCount = (Long) connection.getAttribute(mbeanName, "messageCount");
			if (messageCount == null) {
				messageCount = 0L;
			}
			messaging.setMessagesCurrentCount(messageCount.intValue());
			if (logger.isDebugEnabled()) {
				logger.debug("messageCount=" + messageCount);
			}

			// get History 
			String listMessageCounterHistory = (String) connection.invoke(mbeanName, "listMessageCounterHistoryAsJson", null, null);
			if (logger.isDebugEnabled()) {
				logger.debug("listMessageCounterHistoryAsJson=" + listMessageCounterHistory);
			}

			// The history comes from a no-argument operation that returns JSON text, which is
			// parsed here.
			JSONObject json = new JSONObject(listMessageCounterHistory);

			// the high count is the largest value among the first day's counters
			JSONArray dayCounterArray = (JSONArray) json.get("dayCounters");
			JSONObject dayCounters = (JSONObject) dayCounterArray.get(0);
			// dayCounters[0].counters is an array of arrays; only its first inner array is
			// scanned.
			JSONArray counters = ((JSONArray) ((JSONArray) dayCounters.get("counters")).get(0));

			// Starting from 0, counters [3, 7, 2] give 7, while an empty or all-negative array
			// gives 0. Each element must be an Integer or the cast throws.
			int maxValue = 0;
			for (int j = 0; j < counters.length(); j++) {
				Integer count = (Integer) counters.get(j);
				if (count > maxValue) {
					maxValue = count;
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("counters=" + counters);
			}
			messaging.setMessagesHighCount(maxValue);

			messagings.add(messaging);

			if (logger.isDebugEnabled()) {
				logger.debug("maxValue=" + maxValue);
			}
		}
		server.setMessages(messagings);
		// This size sets how many queue column groups Printer writes in the header.
		NumberStore.setMessageQueueNumber(messagings.size());
	}

	/**
	 * Get Datasource Informations
	 */
	private void getDataSourceInfo(Server server) throws MalformedObjectNameException, IOException, 
	MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
		if (logger.isDebugEnabled()) {
			logger.debug("====== datasource info");
		}
		ObjectName dataSourceName = ObjectName.getInstance("jboss.as:subsystem=datasources,data-source=*");
		Set dataSourceNames = connection.queryMBeans(dataSourceName, null);

		// Only logged; with an empty set the loop adds nothing, the server gets an empty list and
		// NumberStore records 0 datasources.
		if ((dataSourceNames == null) || (dataSourceNames.size() == 0)) {
			if (logger.isDebugEnabled()) {
				logger.debug("there is no datasource info");
			}
		}

		List<DataSource> dataSources = new ArrayList<DataSource>();

		Iterator i = dataSourceNames.iterator();
		while (i.hasNext()) {
			DataSource dataSource = new DataSource();

			ObjectName mbeanName = ((ObjectInstance) i.next()).getObjectName();
			dataSource.setName(mbeanName.getKeyProperty("data-source"));
			if (logger.isDebugEnabled()) {
				logger.debug("DataSource=" + mbeanName.getKeyProperty("data-source"));
			}

			Integer maxPoolSize = (Integer) connection.getAttribute(mbeanName, "maxPoolSize");
			if (maxPoolSize == null) {
				// A missing maxPoolSize is stored as capacity 0.
				maxPoolSize = 0;
			}

			/* jboss.as:subsystem=datasources,data-source=<name>,statistics=pool */
			ObjectName poolStat = ObjectName.getInstance(mbeanName.getCanonicalName() + ",statistics=pool");
			Integer activeCount = (Integer) connection.getAttribute(poolStat, "ActiveCount");
			Integer availableCount = (Integer) connection.getAttribute(poolStat, "AvailableCount");

			dataSource.setActiveConnectionsCurrentCount(activeCount);
			// The capacity field is set from the configured maximum pool size, not from a live
			// pool count.
			dataSource.setCurrCapacity(maxPoolSize);
			dataSource.setNumAvailable(availableCount);

			if (logger.isDebugEnabled()) {
				logger.debug("maxPoolSize=" + maxPoolSize);
				logger.debug("activeCount=" + activeCount);
				logger.debug("availableCount=" + availableCount);
			}

			dataSources.add(dataSource);
		}

		server.setDataSources(dataSources);
		// This size sets how many datasource column groups Printer writes in the header.
		NumberStore.setDataSourceNumber(dataSources.size());
	}

	private void getThreadPoolInfo(Server server) {
		try {
			// The pool name is fixed. Any failure, such as a missing pool or a non-Integer value,
			// is swallowed, and the server's queue length keeps its previous value.
			String threadPoolName = "http-thread-pool";

			ObjectName threadPool = ObjectName.getInstance("jboss.as:subsystem=threads,unbounded-queue-thread-pool=" + threadPoolName);

			Integer queueLength = (Integer) connection.getAttribute(threadPool, "queueSize");

			server.setQueueLength(queueLength);
		} catch (Exception e) {
			// ignore
		}
	}

	private void getThreadInfo(Server server) {
		if (logger.isDebugEnabled()) {
			logger.debug("====== thread info");
		}
		// These start at 0, so if the MBean is absent the server gets zeros. A failure midway
		// keeps the counts already read; for example, if StuckThreadCount fails, only the active
		// count is filled in.
		Long totalActiveThreadCount = 0L;
		Long totalStuckThreadCount = 0L;
		Long totalHoggingThreadCount = 0L;

		try {
			// An application-defined MBean that exposes three Long attributes.
			ObjectName stuckThreadName = ObjectName.getInstance("com.bradarex.khan.thread:type=stuckThreads");
			totalActiveThreadCount = (Long) connection.getAttribute(stuckThreadName, "ActiveThreadCount");
			totalStuckThreadCount = (Long) connection.getAttribute(stuckThreadName, "StuckThreadCount");
			totalHoggingThreadCount = (Long) connection.getAttribute(stuckThreadName, "HoggingThreadCount");
		} catch (Exception e) {
			// its ok
		}

		server.setStuckThreadCount(totalStuckThreadCount.intValue());
		server.setHoggingThreadCount(totalHoggingThreadCount.intValue());
		server.setActiveThreadCount(totalActiveThreadCount.intValue());
	}

	private void getHeapUsedPercent(Server server) throws MalformedObjectNameException, MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("====== memory info");
		}
		ObjectName memoryname = ObjectName.getInstance("java.lang:type=Memory");
		CompositeDataSupport heapUsage = (CompositeDataSupport) connection.getAttribute(memoryname, "HeapMemoryUsage");

		// The values come from the MemoryUsage composite as Longs and are widened to double so the
		// division is floating point. For example, used 256 MiB of max 1024 MiB gives 25.0.
		double max = ((Long) heapUsage.get("max")).doubleValue();
		double used = ((Long) heapUsage.get("used")).doubleValue();

		double heapUsedPercent = used / max * 100;
		server.setHeapUsedPercent(heapUsedPercent);

		if (logger.isDebugEnabled()) {
			logger.debug("heap max=" + heapUsage.get("max"));
			logger.debug("heap used=" + heapUsage.get("used"));
			logger.debug("heapUsedPercent=" + heapUsedPercent);
		}
	}

	private void getPorts(Server server, String socketBindings) throws MalformedObjectNameException, MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException {
		ObjectName ajpname = ObjectName.getInstance("jboss.as:socket-binding-group=" + socketBindings + ",socket-binding=ajp");
		// The AJP port is only set when present, so a null keeps the server's earlier value. The
		// HTTP port below is assigned even when null.
		Integer ajpPort = (Integer) connection.getAttribute(ajpname, "boundPort");
		if (ajpPort != null) {
			server.setAjpPort(ajpPort);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("ajpPort=" + ajpPort);
		}

		ObjectName httpname = ObjectName.getInstance("jboss.as:socket-binding-group=" + socketBindings + ",socket-binding=http");
		Integer httpPort = (Integer) connection.getAttribute(httpname, "boundPort");
		server.setHttpPort(httpPort);
		if (logger.isDebugEnabled()) {
			logger.debug("httpPort=" + httpPort);
		}

	}

	private void getServerStatus(Server server) throws MalformedObjectNameException, MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException {
		ObjectName serverStatus = ObjectName.getInstance("jboss.as:management-root=server");
		// The serverState string is stored exactly as reported.
		String state = (String) connection.getAttribute(serverStatus, "serverState");
		server.setStatus(state);
	}

	private void getServerInfo(Server server) throws MalformedObjectNameException, MBeanException, AttributeNotFoundException, 
	InstanceNotFoundException, ReflectionException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("====== server info");
		}

		ObjectName serverEnvironment = ObjectName.getInstance("jboss.as:core-service=server-environment");
		String qualifiedHostName = (String) connection.getAttribute(serverEnvironment, "qualifiedHostName");
		server.setHostName(qualifiedHostName);
		if (logger.isDebugEnabled()) {
			logger.debug("qualifiedHostName=" + qualifiedHostName);
		}

		String nodeName = (String) connection.getAttribute(serverEnvironment, "nodeName");
		// The node name only fills an unset name. Because the same Server is reused, the first
		// cycle's value, or a name set earlier, is kept.
		if (server.getName() == null) server.setName(nodeName);
	}

	private void getOSInfo(Server server) throws MalformedObjectNameException, MBeanException, 
	AttributeNotFoundException, InstanceNotFoundException, 
	ReflectionException, IOException {
		ObjectName os = ObjectName.getInstance("java.lang:type=OperatingSystem");

		// These platform attributes report recent CPU load as a fraction from 0.0 to 1.0, or a
		// negative value when it is unavailable.
		server.setSystemCpuLoad((Double) connection.getAttribute(os, "SystemCpuLoad"));
		server.setProcessCpuLoad((Double) connection.getAttribute(os, "ProcessCpuLoad"));
		server.setOpenFDCount((Long) connection.getAttribute(os, "OpenFileDescriptorCount"));

		// The Longs are unboxed into doubles so the ratio is not integer division. For example,
		// total 8 GiB and free 2 GiB give (8-2)/8*100 = 75.0.
		double totalMemorySize = (Long) connection.getAttribute(os, "TotalPhysicalMemorySize");
		double freeMemorySize = (Long) connection.getAttribute(os, "FreePhysicalMemorySize");
		double memUsedPercent = ((totalMemorySize - freeMemorySize) / totalMemorySize) * 100; 
		server.setPhysicalMemUsedPercent(memUsedPercent);
	}

}
