/*
 * Starts FrameworkApp under the agent three times with different switch sets, sends requests, and
 * checks the trace text the agent reports for them. Each test's settings begin with the shared
 * SETTINGS trio, then add the interceptor switches under test. The first test reads the single
 * sent trace. The other two wait until every named transaction shows up in the agent log, then
 * search only its trace lines. Assertions match JSON as the agent writes it, with slashes escaped,
 * so expected strings carry "\\/" where a path has "/".
 */
package com.bradarex.khan.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 로그 캡처, MyBatis/iBatis, Spring Batch, JNDI, CXF 오류: FrameworkApp 요청이 남긴 trace 를 읽는다.
 */
class FrameworkIT {

	/**
	 * Base settings shared by every test: no collector server, DEBUG logging so trace lines reach
	 * the agent log, and a trace threshold of 0 so each request yields a trace.
	 */
	private static final String[] SETTINGS = { "khan.withoutserver=true", "log.level=DEBUG", "transaction.trace.threshold=0" };

	@Test
	void warnAndErrorLogsLandInTheTraceAtTheNamedLevels(@TempDir Path dir) throws Exception {
		// Only ERROR is listed in trace.logging.levels, so the loop below expects each library's
		// error message and none of its warn messages.
		try (AgentRun run = new AgentRun(dir, FrameworkApp.class, SETTINGS[0], SETTINGS[1], SETTINGS[2], "enable.logging.interceptor=true",
				"trace.logging.levels=ERROR")) {
			assertEquals("logged", run.get("/log").trim());

			String trace = run.awaitSent("trace");
			for (String library : new String[] { "log4j1", "log4j2", "logback", "slf4j-simple" }) {
				// For "logback", for example, this looks for "logMsg":"logback error" exactly.
				assertTrue(trace.contains("\"logMsg\":\"" + library + " error\""), library + " in " + trace);
				// 이름 없는 WARN 은 남지 않는다
				assertFalse(trace.contains(library + " warn"), trace);
			}
		}
	}

	@Test
	void frameworksAndCxfFaultsAreTracedWhenSwitchedOn(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, FrameworkApp.class, SETTINGS[0], SETTINGS[1], SETTINGS[2], "enable.mybatis.interceptor=true",
				"enable.ibatis.interceptor=true", "enable.springbatch.interceptor=true", "jndi.lookup.enabled=true")) {
			// The reply joins each framework's own output, so a switch that breaks a call shows up
			// here before any trace check.
			assertEquals("mybatis+ibatis 2 batch COMPLETED jndi hello", run.get("/frameworks").trim());
			// The reply body is not checked; the request only has to leave a transaction whose
			// error the trace must show.
			run.get("/cxf/fail");

			// Names are given as they appear in t_name, escaped, so "\\/cxf\\/fail" matches
			// \/cxf\/fail in a log line.
			String traces = traces(run, "\\/frameworks", "\\/cxf\\/fail");
			assertTrue(traces.contains("\"org\\/apache\\/ibatis\\/session\\/defaults\\/DefaultSqlSession.getConfiguration()\",\"MyBatis\""), traces);
			assertTrue(traces.contains("\"com\\/ibatis\\/sqlmap\\/engine\\/impl\\/SqlMapClientImpl.openSession()\",\"iBatis\""));
			// Spring Batch entries carry the job and step names in brackets inside the method
			// text.
			assertTrue(traces.contains("SimpleJobLauncher.run[job:importJob]()\",\"POJO\",") && traces.contains("AbstractStep.execute[step:load]()\",\"POJO\","));
			assertTrue(traces.contains("\"javax\\/naming\\/InitialContext.lookup('java:comp\\/env\\/greeting')\",\"POJO\""));
			// CXF 가 500 으로 바꾼 서비스 오류: 메시지와 서비스 메서드에서 시작하는 스택
			assertTrue(traces.contains("\"errmsg\":\"cxf service failed\"") && traces.contains("\"error\":[[\"com.bradarex.khan.example.FrameworkApp$FailingResource\",\"fail\""));
		}
	}

	@Test
	void switchedOffFamiliesAreNotTraced(@TempDir Path dir) throws Exception {
		// 예제 설정은 로그 캡처, MyBatis, iBatis, Spring Batch, JNDI 를 끈다
		try (AgentRun run = new AgentRun(dir, FrameworkApp.class, SETTINGS)) {
			run.get("/log");
			run.get("/frameworks");

			// Waiting on both names first means a missing marker below comes from the switches
			// being off, not from a trace not yet logged.
			String traces = traces(run, "\\/log", "\\/frameworks");
			for (String absent : new String[] { "logMsg", "\"MyBatis\"", "\"iBatis\"", "[job:", "InitialContext.lookup" }) {
				assertFalse(traces.contains(absent), absent + " in " + traces);
			}
		}
	}

	/** 이름이 names 인 트랜잭션이 모두 보일 때까지 기다린 뒤 에이전트 로그의 trace 줄들. */
	private static String traces(AgentRun run, String... names) throws Exception {
		// Each wait returns only once that transaction's name is in the agent log, so the single
		// read below holds all the requested traces.
		for (String name : names) {
			run.awaitLog("\"t_name\":\"" + name + "\"");
		}
		StringBuilder traces = new StringBuilder();
		for (String line : run.agentLog().split("\n")) {
			// Other agent log lines are skipped, so the markers are searched only in trace JSON.
			if (line.startsWith("[\"trace\"")) {
				traces.append(line).append('\n');
			}
		}
		return traces.toString();
	}
}
