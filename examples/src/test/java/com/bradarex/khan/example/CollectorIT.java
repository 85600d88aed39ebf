package com.bradarex.khan.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.bradarex.khan.agent.util.HostInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
		// The test is skipped, not failed, on hosts whose default IP is a loopback address.
		assumeFalse(ip.startsWith("127."), "this host has no non-loopback IPv4 address, and the agent sends no session start from 127.x");
		try (CollectorRun collector = new CollectorRun(dir);
				AgentRun run = new AgentRun(dir, "khan.host=localhost", "khan.port=" + collector.port, "khan.agent.ip=" + ip, "application.name=collector-it")) {
			String start = collector.awaitLine("type 10 env session start");
			assertTrue(start.contains("app.name=collector-it ip=" + ip), start);
			// The refusal is printed as status 500 with two empty strings.
			collector.awaitLine("session start refused: [500, \"\", \"\"]");
			assertTrue(run.awaitLog("License not found for this agent").contains("License not found for this agent"));

			assertEquals("hello from H2", run.get("/hello").trim());
			assertFalse(collector.output().contains(" metric "), collector.output());
		}
	}

	@Test
	void behindTheRefusalTheCollectorGetsDataAndCommandReplies(@TempDir Path dir) throws Exception {
		try (CollectorRun collector = new CollectorRun(dir);
				AgentRun run = new AgentRun(dir, TokenHeldApp.class, "khan.host=localhost", "khan.port=" + collector.port, "khan.agent.ip=127.0.0.1",
						"transaction.trace.threshold=0")) {
			// Requests are sent only after the agent has connected, so their data has somewhere to
			// go.
			collector.awaitLine("agent connected");
			assertEquals("hello from H2", run.get("/hello").trim());

			// The trace line carries both the request path and the SQL captured from the H2 query.
			assertTrue(collector.awaitLine(" trace ").contains("/hello sql=[SELECT 'hello from H2']"), collector.output());
			// The apdex metric is keyed by the HTTP transaction name of /hello.
			collector.awaitLine(" metric ", "apdex(transaction/http//hello)");
			collector.awaitLine(" rt.heap [");
			collector.awaitLine(" rt.gc ");
			collector.awaitLine(" rt.mbean ");

			// Each command name has its own response number: gc 102, threads 103, thread-dump 106,
			// heap-histogram 105.
			collector.command("gc");
			collector.awaitLine("cmd.response command 102");
			collector.command("threads");
			collector.awaitLine("cmd.response command 103", "out=[");
			collector.command("thread-dump");
			collector.awaitLine("cmd.response command 106", "Full thread dump");
			collector.command("heap-histogram");
			collector.awaitLine("cmd.response command 105", "java.lang.String");

			// Because the app already holds a token, the session-start line never appears.
			assertFalse(collector.output().contains("session start"), collector.output());
		}
	}

	@Test
	void alertsActiveUsersAndTheRemainingCommands(@TempDir Path dir) throws Exception {
		try (CollectorRun collector = new CollectorRun(dir);
				AgentRun run = new AgentRun(dir, TokenHeldLibraryApp.class, "khan.host=localhost", "khan.port=" + collector.port, "khan.agent.ip=127.0.0.1",
						"transaction.trace.threshold=0", "database.conn_leak.warning=true", "database.fetch.warnings=3",
						"ubt.check.enabled=true", "ubt.check.user.count=1", "ubt.check.time.interval=1", "ubt.check.alert.dup.prevent=0")) {
			collector.awaitLine("agent connected");

			// 경고: 연결 누수 110, fetch 111, 같은 IP 의 요청이 많을 때 118
			run.get("/leak");
			collector.awaitLine("cmd.response command 110");
			run.get("/fetch");
			collector.awaitLine("cmd.response command 111");
			run.get("/fetch");
			collector.awaitLine("cmd.response command 118");

			// 활성 사용자: 쿠키 없는 첫 요청은 KHANUSER 쿠키를 받고(세지 않는다), 그 쿠키로 온 요청과 다른 사용자의 쿠키로 온 요청이
			// rt.mbean 0번 칸에 두 사용자로 세어진다
			String issued = userRequest(run, null).getHeaderField("Set-Cookie");
			assertTrue(issued.startsWith("KHANUSER="), issued);
			// Sends back only the name=value part, cut at the first semicolon of the Set-Cookie
			// value.
			userRequest(run, issued.substring(0, issued.indexOf(';')));
			userRequest(run, "KHANUSER=returning-user");
			collector.awaitLine(" rt.mbean ", "[[[2,");

			// control-thread: 이름 있는 스레드를 interrupt, 없는 id 는 -1
			CompletableFuture<String> sleeping = CompletableFuture.supplyAsync(() -> {
				try {
					return run.get("/sleep").trim();
				} catch (Exception e) {
					return e.toString();
				}
			});
			// Pulls out the thread id that the /sleep handler prints; (?s) lets .* span the line
			// breaks in the whole stdout.
			String tid = run.awaitStdout("sleeping thread ").replaceAll("(?s).*sleeping thread (\\d+).*", "$1");
			collector.command("control-thread " + tid + " interrupt");
			// out=0 means the thread was found and interrupted, so the pending /sleep response
			// should read "interrupted".
			collector.awaitLine("cmd.response command 104 out=0");
			// Gives the interrupted request up to 30 seconds to return.
			assertEquals("interrupted", sleeping.get(30, TimeUnit.SECONDS));
			// An id that no live thread has.
			collector.command("control-thread 999999 interrupt");
			collector.awaitLine("cmd.response command 104 out=-1");

			collector.command("lsof");
			// lsof's output must mention java.
			collector.awaitLine("cmd.response command 113 out=", "java");
			collector.command("netstat");
			// 이 프로세스의 줄 ("<pid>/java") 만 남는다: 머리줄은 없다
			String netstat = collector.awaitLine("cmd.response command 115 out=", "\\/java");
			assertFalse(netstat.contains("Local Address"), netstat);
		}
	}

	/**
	 * Sends GET /user with an optional Cookie header and requires a 200, returning the connection
	 * so that response headers can be read.
	 */
	private static HttpURLConnection userRequest(AgentRun run, String cookie) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + run.port + "/user").openConnection();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		assertEquals(200, connection.getResponseCode());
		return connection;
	}
}
