package com.bradarex.khan.stubs.appservers;

import com.sun.net.httpserver.HttpExchange;

/**
 * 대역(stand-in): JBoss 5 와 JBoss AS7/WildFly 의 관리 쪽. 요청은 이 서버들의 웹 계층인 진짜 Tomcat(JBoss Web)/Undertow 를
 * 지나 애플리케이션으로 오므로 (JDK HttpServer 앞단은 쓰지 않는다), 여기서는 ServerDetector 가 보는 시스템 속성과
 * 풀/세션 수집기(JBossPoolStats, JBossAs5SessionCollector, JBossDataSourceStats, JBossAs7SessionCollector)가 읽는
 * MBean 만 올리고, 값은 애플리케이션 demo 와 데이터 소스의 상태에서 읽는다.
 */
public class JBossServer extends StandInServer {

	private JBossServer(String name, int poolMax) {
		super(name, poolMax);
		System.setProperty("jboss.home.dir", System.getProperty("java.io.tmpdir"));
	}

	/** JBoss 5: jboss.system:type=Server 의 버전, JCA 풀 DefaultDS, JBoss Web 세션 관리자 (path=/demo). */
	public static JBossServer as5() throws Exception {
		JBossServer server = new JBossServer("JBoss 5", 20);
		register("jboss.system:type=Server", new Attributes().with("VersionNumber", () -> "5.1.0.GA"));
		register("jboss.jca:service=ManagedConnectionPool,name=DefaultDS", new Attributes()
				.with("MaxSize", () -> Integer.valueOf(server.poolMax))
				.with("ConnectionCount", () -> Integer.valueOf(server.poolCreated.get()))
				.with("AvailableConnectionCount", () -> Long.valueOf(server.poolMax - server.poolInUse.get()))
				.with("InUseConnectionCount", () -> Long.valueOf(server.poolInUse.get())));
		register("jboss.web:type=Manager,host=localhost,path=/demo", new Attributes()
				.with("activeSessions", () -> Integer.valueOf(server.sessions.size())));
		return server;
	}

	/** JBoss AS7/WildFly: 서버 상태, datasources 하위 시스템의 ExampleDS 와 그 pool/jdbc 통계, undertow 배포 demo.war. */
	public static JBossServer as7() throws Exception {
		System.setProperty("jboss.modules.system.pkgs", "org.jboss.byteman");
		JBossServer server = new JBossServer("WildFly", 20);
		register("jboss.as:management-root=server", new Attributes().with("serverState", () -> "running"));
		String dataSource = "jboss.as:subsystem=datasources,data-source=ExampleDS";
		register(dataSource, new Attributes().with("maxPoolSize", () -> Integer.valueOf(server.poolMax)));
		register(dataSource + ",statistics=pool", new Attributes()
				.with("ActiveCount", () -> Integer.valueOf(server.poolCreated.get()))
				.with("AvailableCount", () -> Integer.valueOf(server.poolMax - server.poolInUse.get()))
				.with("InUseCount", () -> Integer.valueOf(server.poolInUse.get())));
		Attributes jdbc = new Attributes();
		for (String counter : new String[] { "AccessCount", "CurrentSize", "HitCount", "MissCount" }) {
			jdbc.with("PreparedStatementCache" + counter, () -> Long.valueOf(0));
		}
		register(dataSource + ",statistics=jdbc", jdbc);
		register("jboss.as:deployment=demo.war,subsystem=undertow", new Attributes()
				.with("contextRoot", () -> "/demo")
				.with("activeSessions", () -> Integer.valueOf(server.sessions.size())));
		return server;
	}

	@Override
	protected void dispatch(HttpExchange exchange) {
		throw new UnsupportedOperationException("requests go through JBoss Web / Undertow");
	}
}
