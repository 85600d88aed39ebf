package com.bradarex.khan.example;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 에이전트가 이름을 아는 애플리케이션 서버마다: 엮인 입구를 지난 요청의 루트 트랜잭션 (수집 서버 없이 debug 로그에서),
 * 그리고 MBeanStat 이 rt.mbean 의 5-7 칸에 싣는 풀/세션 행 (LicensedForTest 로 보낸 내용을 debug 로그에서).
 * 진짜 서버는 Maven Central 에서, 상용 서버는 stubs/appservers 의 대역으로 돌린다.
 */
class AppServerIT {

	private static final String[] TRACE = { "khan.withoutserver=true", "log.level=DEBUG", "transaction.trace.threshold=0" };
	private static final String[] MBEAN = { "khan.withoutserver=false", "khan.port=1", "log.level=DEBUG" };


	@Test
	void tomcatRequestJspAndErrorPageAreTraced(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, TomcatServerApp.class, TRACE)) {
			assertTrue(run.get("/hello.jsp").contains("hello from /hello.jsp"));
			String jsp = sentLine(run, "trace", "\\/hello.jsp");
			assertTrue(jsp.contains("\"status\":200") && jsp.contains("jasper"), jsp);

			run.get("/fail");
			String error = sentLine(run, "trace", "\\/fail");
			assertTrue(error.contains("\"errmsg\":\"tomcat servlet failed\"") && error.contains("\"status\":500"), error);
		}
	}

	@Test
	void tomcatDataSourceHikariAndSessionRowsReachMBeanStat(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, TomcatServerApp.class, MBEAN)) {
			run.get("/hello.jsp"); // JspServlet.service 가 엮인 첫 서블릿 요청이어야 MBeanStat 이 5-7 칸을 채운다 (UserCounter.first)
			run.get("/hold");
			// [name, max, active, available, inUse, pstmt...]: dbcp numActive 1 + numIdle 1, Hikari 전체 2 중 유휴 1 사용 1
			sentLine(run, "rt.mbean", "[\"jdbc\\/demo\",7,1,2,1,0,0,0,0]", "[\"hikari-demo\",4,3,2,1,0,0,0,0]", "[\"\\/\",\"\\/\",1]");
		}
	}

	@Test
	void jettyRequestAndErrorPageAreTraced(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, JettyServerApp.class, TRACE)) {
			run.get("/page");
			String page = sentLine(run, "trace", "\"t_name\":\"\\/page\"");
			assertTrue(page.contains("\"status\":200"), page);

			run.get("/missing");
			String missing = sentLine(run, "trace", "\"t_name\":\"\\/missing\"");
			assertTrue(missing.contains("\"errmsg\":\"jetty page missing\"") && missing.contains("\"status\":404"), missing);
		}
	}

	@Test
	void jettySessionRowsReachMBeanStat(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, JettyServerApp.class, MBEAN)) {
			run.get("/one");
			run.get("/two");
			sentLine(run, "rt.mbean", "[\"ROOT\",\"ROOT\",2]");
		}
	}

	@Test
	void undertowStatusCodeStartsTheRootTransaction(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, UndertowServerApp.class, TRACE)) {
			assertTrue(run.get("/created").contains("created /created"));
			String trace = sentLine(run, "trace", "\"t_name\":\"\\/created\"");
			assertTrue(trace.contains("\"status\":201"), trace);
		}
	}

	/** category 로 보낸 줄 가운데 texts 를 모두 담은 첫 줄 (최대 30초 기다린다). */
	static String sentLine(AgentRun run, String category, String... texts) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			for (String line : run.agentLog().split("\n")) {
				boolean all = line.startsWith("[\"" + category + "\"");
				for (String text : texts) {
					all &= line.contains(text);
				}
				if (all) {
					return line;
				}
			}
			Thread.sleep(250);
		}
		return fail("no " + category + " with " + String.join(" ", texts) + ":\n" + run.agentLog());
	}
}
