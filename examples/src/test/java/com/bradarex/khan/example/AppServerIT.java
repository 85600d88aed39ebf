/*
 * Each test starts one app-server application in a child JVM with the agent attached, then reads
 * what the agent logged at debug level instead of what it sent. With TRACE settings no collector
 * is used and every transaction is traced; the tests find each trace line by its request path and
 * then check its status and error text. With MBEAN settings the collector is enabled but pointed
 * at port 1, and the tests wait for rt.mbean lines carrying pool and session rows taken from that
 * server. Expected strings are JSON as logged, so each slash appears as \/.
 */
package com.bradarex.khan.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 에이전트가 이름을 아는 애플리케이션 서버마다: 엮인 입구를 지난 요청의 루트 트랜잭션 (수집 서버 없이 debug 로그에서),
 * 그리고 MBeanStat 이 rt.mbean 의 5-7 칸에 싣는 풀/세션 행 (LicensedForTest 로 보낸 내용을 debug 로그에서).
 * 진짜 서버는 Maven Central 에서, 상용 서버는 stubs/appservers 의 대역으로 돌린다.
 */
class AppServerIT {

	/**
	 * A threshold of 0 traces even the fastest request, and DEBUG makes the agent log the batches
	 * it would send.
	 */
	private static final String[] TRACE = { "khan.withoutserver=true", "log.level=DEBUG", "transaction.trace.threshold=0" };
	/**
	 * The collector is enabled but pointed at port 1; rows are read from the debug log, not from a
	 * collector.
	 */
	private static final String[] MBEAN = { "khan.withoutserver=false", "khan.port=1", "log.level=DEBUG" };


	@Test
	void tomcatRequestJspAndErrorPageAreTraced(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, TomcatServerApp.class, TRACE)) {
			assertTrue(run.get("/hello.jsp").contains("hello from /hello.jsp"));
			// The path is matched in its escaped form, because the logged JSON writes / as \/.
			String jsp = run.awaitSent("trace", "\\/hello.jsp");
			// The trace must mention jasper, the JSP engine Tomcat uses, and record status 200.
			assertTrue(jsp.contains("\"status\":200") && jsp.contains("jasper"), jsp);

			run.get("/fail");
			String error = run.awaitSent("trace", "\\/fail");
			// The servlet's exception message becomes errmsg, and the trace records status 500.
			assertTrue(error.contains("\"errmsg\":\"tomcat servlet failed\"") && error.contains("\"status\":500"), error);
		}
	}

	@Test
	void tomcatDataSourceHikariAndSessionRowsReachMBeanStat(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, TomcatServerApp.class, MBEAN)) {
			run.get("/hello.jsp"); // JspServlet.service 가 엮인 첫 서블릿 요청이어야 MBeanStat 이 5-7 칸을 채운다 (UserCounter.first)
			run.get("/hold");
			// [name, max, active, available, inUse, pstmt...]: dbcp numActive 1 + numIdle 1, Hikari 전체 2 중 유휴 1 사용 1
			run.awaitSent("rt.mbean", "[\"jdbc\\/demo\",7,1,2,1,0,0,0,0]", "[\"hikari-demo\",4,3,2,1,0,0,0,0]", "[\"\\/\",\"\\/\",1]");
		}
	}

	@Test
	void jettyRequestAndErrorPageAreTraced(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, JettyServerApp.class, TRACE)) {
			run.get("/page");
			// Matches the whole t_name field, so a trace for another path that merely contains
			// /page does not count.
			String page = run.awaitSent("trace", "\"t_name\":\"\\/page\"");
			assertTrue(page.contains("\"status\":200"), page);

			run.get("/missing");
			String missing = run.awaitSent("trace", "\"t_name\":\"\\/missing\"");
			// A 404 from the error page still records its message as errmsg.
			assertTrue(missing.contains("\"errmsg\":\"jetty page missing\"") && missing.contains("\"status\":404"), missing);
		}
	}

	@Test
	void jettySessionRowsReachMBeanStat(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, JettyServerApp.class, MBEAN)) {
			run.get("/one");
			run.get("/two");
			// Two requests are expected to give two sessions under ROOT, whose name and path are
			// both ROOT.
			run.awaitSent("rt.mbean", "[\"ROOT\",\"ROOT\",2]");
		}
	}

	@Test
	void undertowStatusCodeStartsTheRootTransaction(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, UndertowServerApp.class, TRACE)) {
			assertTrue(run.get("/created").contains("created /created"));
			String trace = run.awaitSent("trace", "\"t_name\":\"\\/created\"");
			// The 201 set by the Undertow handler must reach the trace's status field.
			assertTrue(trace.contains("\"status\":201"), trace);
		}
	}

	@Test
	void resinRequestSendErrorAndJspCompileErrorAreTraced(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, ResinServerApp.class, TRACE)) {
			run.get("/app/fail");
			// Under Resin the app is mounted at /app, so t_name includes that prefix.
			String fail = run.awaitSent("trace", "\"t_name\":\"\\/app\\/fail\"");
			assertTrue(fail.contains("\"errmsg\":\"resin page failed\"") && fail.contains("\"status\":500"), fail);

			run.get("/broken.jsp");
			String broken = run.awaitSent("trace", "\"t_name\":\"\\/broken.jsp\"");
			// The JSP compile error names the undefined variable, and the request ends with 500.
			assertTrue(broken.contains("undefinedVariable") && broken.contains("\"status\":500"), broken);
		}
	}

	@Test
	void resinDatabaseRowsReachMBeanStat(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, ResinServerApp.class, MBEAN)) {
			assertTrue(run.get("/app/query").contains("url jdbc:h2:mem:resin"));
			// 최대 9, 연결 하나를 만들어 돌려받아 쉬고 있다: [name, max, ConnectionCount 1, 쉬는 1, 사용 0]
			run.awaitSent("rt.mbean", "[\"jdbc\\/demo\",9,1,1,0,0,0,0,0]");
		}
	}

	@Test
	void webLogicExecuteErrorManagerAndJspCompileErrorAreTraced(@TempDir Path dir) throws Exception {
		// Only this main class gets the weblogic classifier jar on its class path, which is what
		// marks the server as WebLogic.
		try (AgentRun run = new AgentRun(dir, StandInApp.WebLogic.class, TRACE)) {
			assertTrue(run.get("/fail").contains("WebLogic application failed"));
			String trace = run.awaitSent("trace", "\"t_name\":\"\\/fail\"");
			assertTrue(trace.contains("\"errmsg\":\"WebLogic application failed\"") && trace.contains("\"status\":500"), trace);

			assertTrue(run.get("/hello.jsp").contains("hello 42"));
			run.get("/broken.jsp");
			String jsp = run.awaitSent("trace", "\"t_name\":\"\\/broken.jsp\"");
			// The compile error text must include the stub's reporting frame and javac's "cannot
			// find symbol".
			assertTrue(jsp.contains("cannot find symbol") && jsp.contains("JavelinxJSPStub.reportCompilationErrorIfNeccessary()"), jsp);
		}
	}

	@Test
	void webLogicPoolSessionAndSessionMonitorRowsReachMBeanStat(@TempDir Path dir) throws Exception {
		// The MBEAN settings plus the session manager, which adds the session monitor row awaited
		// below.
		String[] settings = { MBEAN[0], MBEAN[1], MBEAN[2], "khan.session.manager.enabled=true" };
		try (AgentRun run = new AgentRun(dir, StandInApp.WebLogic.class, settings)) {
			run.get("/hold");
			run.get("/hold");
			// 풀: 연결 두 개를 만들어 둘 다 쥐고 있다; 세션 둘; 세션 모니터: [앱, 활성, 누적, 메모리]
			String line = run.awaitSent("rt.mbean", "[\"demoDS\",15,2,0,2,0,0,0,0]", "[\"demo\",\"\\/demo\",2]", "[\"demo\",2,2,");
			// A final column of 0 would mean the two sessions' memory was never measured, so the
			// exact row ending in 0 must not appear.
			assertTrue(!line.contains("[\"demo\",2,2,0]"), line);
		}
	}

	@Test
	void jeusServletWrapperIsTracedWithItsErrorAndJspCompileError(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, StandInApp.Jeus.class, TRACE)) {
			run.get("/fail");
			String trace = run.awaitSent("trace", "\"t_name\":\"\\/fail\"");
			assertTrue(trace.contains("\"errmsg\":\"JEUS application failed\"") && trace.contains("\"status\":500"), trace);

			run.get("/broken.jsp");
			String jsp = run.awaitSent("trace", "\"t_name\":\"\\/broken.jsp\"");
			assertTrue(jsp.contains("cannot find symbol") && jsp.contains("JspEngine.compile()") && jsp.contains("\"status\":500"), jsp);
		}
	}

	@Test
	void jeusJsr77PoolAndSessionStatsReachMBeanStat(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, StandInApp.Jeus.class, MBEAN)) {
			run.get("/hold");
			// Max 20, one connection made, none idle and one in use; one session in the demo
			// session manager.
			run.awaitSent("rt.mbean", "[\"demoDS\",20,1,0,1,0,0,0,0]", "[\"demo\",\"demo\",1]");
		}
	}

	@Test
	void jboss5PoolAndSessionRowsReachMBeanStatThroughJBossWeb(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, StandInApp.JBoss5.class, MBEAN)) {
			assertTrue(run.get("/demo/hold").contains("hello from JBoss 5 /demo/hold"));
			// 최대 20 중 연결 하나를 만들어 쥐고 있다: [name, max, 만든 수, max - 사용, 사용]; 세션 관리자 path=/demo
			run.awaitSent("rt.mbean", "[\"DefaultDS\",20,1,19,1,0,0,0,0]", "[\"\\/demo\",\"\\/demo\",1]");
		}
	}

	@Test
	void wildFlyDataSourceAndUndertowSessionRowsReachMBeanStat(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, StandInApp.JBoss7.class, MBEAN)) {
			run.get("/demo/hold");
			run.get("/demo/hold");
			// Two held requests: 2 connections made out of a maximum of 20, 20 - 2 = 18 available
			// and 2 in use; two sessions in demo.war at /demo.
			run.awaitSent("rt.mbean", "[\"ExampleDS\",20,2,18,2,0,0,0,0]", "[\"demo.war\",\"\\/demo\",2]");
		}
	}
}
