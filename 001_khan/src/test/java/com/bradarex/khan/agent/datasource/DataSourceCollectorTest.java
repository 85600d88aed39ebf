/*
 * Registers stub DynamicMBeans with fixed attributes on the platform MBeanServer, then runs a
 * collector and checks the first DataSourceData row it returns. Before each test the sample config
 * is set as KhanAgent.agentConfig. After each test every registered bean is unregistered and the
 * config and property are reset, because the platform server is shared by the whole JVM and a
 * leftover name would make the next registerMBean fail.
 */
package com.bradarex.khan.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.SampleConfig;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resin, WebLogic 수집기가 플랫폼 MBeanServer 에 올린 서버 MBean 의 속성으로 풀 행을 만든다.
 */
class DataSourceCollectorTest {

	@TempDir
	Path dir;

	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	/**
	 * Holds the names that registerMBean returned, so that unregister removes exactly these beans.
	 */
	private final List<ObjectName> registered = new ArrayList<ObjectName>();

	/** 예제 설정(로그는 임시 폴더로)을 에이전트 설정으로 둔다. */
	@BeforeEach
	void loadConfig() throws Exception {
		KhanAgent.agentConfig = SampleConfig.load(dir);
	}

	@AfterEach
	void unregister() throws Exception {
		for (ObjectName name : registered) server.unregisterMBean(name);
		KhanAgent.agentConfig = null;
		System.clearProperty("khan.config.file");
	}

	@Test
	void resinAvailableIsTheIdleCount() throws Exception {
		// 최대 9, 연결 셋 중 하나는 쓰는 중, 둘은 쉬고 있다
		register("resin:type=Database,Host=default,name=jdbc/demo", "MaxConnections", 9, "ConnectionCount", 3, "ConnectionIdleCount", 2, "ConnectionActiveCount", 1);

		// ConnectionCount 3 becomes the active count, ConnectionIdleCount 2 the available count
		// and ConnectionActiveCount 1 the in-use count, so Resin's "active" is the in-use figure.
		DataSourceData stat = (DataSourceData) new ResinDataSourceCollector().collectStats().get(0);

		assertEquals(3, stat.getActiveCount());
		assertEquals(2, stat.getAvailableCount());
		assertEquals(1, stat.getInUseCount());
	}

	@Test
	void webLogicMaxCapacityFromThePoolParamsOfAnyDomain() throws Exception {
		// 런타임 MBean 에 MaxCapacity 가 없으면 도메인 my_domain 의 풀 설정 MBean 에서 읽는다
		register("com.bea:ServerRuntime=AdminServer,Name=demoDS,Type=JDBCDataSourceRuntime", "CurrCapacity", 2, "NumAvailable", 1, "ActiveConnectionsCurrentCount", 1,
				"PrepStmtCacheAccessCount", 0L, "PrepStmtCacheCurrentSize", 0, "PrepStmtCacheHitCount", 0L, "PrepStmtCacheMissCount", 0L);
		// MaxCapacity 15 exists only on this pool-params bean, so a result of 15 shows that the
		// collector fell back to it, matching on the data source name demoDS.
		register("com.bea:Name=demoDS,Type=weblogic.j2ee.descriptor.wl.JDBCConnectionPoolParamsBean,Parent=[my_domain]/JDBCSystemResources[demoDS],Path=JDBCResource[demoDS]/JDBCConnectionPoolParams",
				"MaxCapacity", 15);

		DataSourceData stat = (DataSourceData) new WebLogicDataSourceCollector().collectStats().get(0);

		assertEquals("demoDS", stat.getName());
		assertEquals(15, stat.getMaxCount());
	}

	/** 이름과 값을 번갈아 받은 속성만 가진 MBean 을 올린다; 없는 속성은 AttributeNotFoundException. */
	private void register(String name, Object... pairs) throws Exception {
		final Map<String, Object> values = new HashMap<String, Object>();
		// Pairs alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1]);
		DynamicMBean bean = new DynamicMBean() {
			public Object getAttribute(String attribute) throws AttributeNotFoundException {
				// Throws for a missing attribute the way a real server bean does, so that the
				// collectors' fallback paths run.
				if (!values.containsKey(attribute)) throw new AttributeNotFoundException(attribute);
				return values.get(attribute);
			}
			public void setAttribute(Attribute attribute) {}
			// Only single getAttribute calls return values; a bulk read gets an empty list.
			public AttributeList getAttributes(String[] attributes) { return new AttributeList(); }
			public AttributeList setAttributes(AttributeList attributes) { return attributes; }
			public Object invoke(String actionName, Object[] params, String[] signature) { return null; }
			// MBeanInfo treats the null arrays as empty, which is enough for registration.
			public MBeanInfo getMBeanInfo() { return new MBeanInfo(getClass().getName(), "", null, null, null, null); }
		};
		registered.add(server.registerMBean(bean, new ObjectName(name)).getObjectName());
	}
}
