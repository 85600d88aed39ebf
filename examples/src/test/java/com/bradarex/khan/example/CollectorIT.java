package com.bradarex.khan.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.bradarex.khan.agent.util.HostInfo;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 수집 서버 대역(stubs/collector)에 붙은 에이전트. 대역은 세션 시작을 늘 거절하므로, 데이터와 명령은 거절 뒤에서
 * (TokenHeldApp 이 세션 토큰을 쥐여 준 에이전트로) 대역이 받은 것을 읽는다.
 */
class CollectorIT {

	@Test
	void sessionStartIsRefused(@TempDir Path dir) throws Exception {
		String ip = HostInfo.getDefaultIp();
		assumeFalse(ip.startsWith("127."), "this host has no non-loopback IPv4 address, and the agent sends no session start from 127.x");
		try (CollectorRun collector = new CollectorRun(dir);
				AgentRun run = new AgentRun(dir, "khan.host=localhost", "khan.port=" + collector.port, "khan.agent.ip=" + ip, "application.name=collector-it")) {
			String start = collector.awaitLine("type 10 env session start");
			assertTrue(start.contains("app.name=collector-it ip=" + ip), start);
			collector.awaitLine("session start refused: [500, \"\", \"\"]");
			assertTrue(run.awaitLog("License not found for this agent").contains("License not found for this agent"));

			assertEquals("hello from H2", run.get("/hello").trim());
			assertFalse(collector.output().contains(" metric "), collector.output());
		}
	}

	@Test
	void behindTheRefusalTheCollectorGetsDataAndCommandReplies(@TempDir Path dir) throws Exception {
		try (CollectorRun collector = new CollectorRun(dir);
				AgentRun run = new AgentRun(dir, TokenHeldApp.class, "khan.host=localhost", "khan.port=" + collector.port, "transaction.trace.threshold=0")) {
			collector.awaitLine("agent connected");
			assertEquals("hello from H2", run.get("/hello").trim());

			assertTrue(collector.awaitLine(" trace ").contains("/hello sql=[SELECT 'hello from H2']"), collector.output());
			collector.awaitLine(" metric ", "apdex(transaction/http//hello)");
			collector.awaitLine(" rt.heap [");
			collector.awaitLine(" rt.gc ");
			collector.awaitLine(" rt.mbean ");

			collector.command("gc");
			collector.awaitLine("cmd.response command 102");
			collector.command("threads");
			collector.awaitLine("cmd.response command 103", "out=[");
			collector.command("thread-dump");
			collector.awaitLine("cmd.response command 106", "Full thread dump");
			collector.command("heap-histogram");
			collector.awaitLine("cmd.response command 105", "java.lang.String");

			assertFalse(collector.output().contains("session start"), collector.output());
		}
	}
}
