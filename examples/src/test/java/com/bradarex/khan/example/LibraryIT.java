/*
 * Starts LibraryApp under the agent without a collector server and checks what the agent writes.
 * Depending on the test, that is the debug agent log, the sent trace, or an audit file. The tests
 * cover JDBC calls and fetch warnings, SQL literal parameterization, khan.tid on outbound HTTP
 * calls, and the audit log. The last test edits khan-agent.conf during a run and checks that a
 * changed trace threshold takes effect.
 */
package com.bradarex.khan.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JDBC, 외부 HTTP 호출, 감사 로그, 설정 다시 읽기: 에이전트가 남긴 것(수집 서버 없이 debug 로그, 감사 파일)을 읽는다.
 */
class LibraryIT {

	/**
	 * Base settings: no collector server, DEBUG logging, and a trace threshold of 0.
	 */
	private static final String[] SETTINGS = { "khan.withoutserver=true", "log.level=DEBUG", "transaction.trace.threshold=0" };

	/**
	 * Adds test-specific settings after the base ones; with("a=1") returns the three base settings
	 * followed by "a=1".
	 */
	private static String[] with(String... settings) {
		String[] all = new String[SETTINGS.length + settings.length];
		System.arraycopy(SETTINGS, 0, all, 0, SETTINGS.length);
		System.arraycopy(settings, 0, all, SETTINGS.length, settings.length);
		return all;
	}

	@Test
	void jdbcCallsAreRecordedUnderTheTransaction(@TempDir Path dir) throws Exception {
		// A warning limit of 3 against /fetch's 5 rows should produce a fetch-count warning.
		try (AgentRun run = new AgentRun(dir, LibraryApp.class, with("database.fetch.warnings=3"))) {
			// "rows 1" holds only for the first /jdbc into a fresh database, since each call
			// commits another row.
			assertEquals("rows 1", run.get("/jdbc").trim());
			assertEquals("rows 5", run.get("/fetch").trim());

			// Waits for the result-set close entry, then checks the log text returned by that
			// wait.
			String log = run.awaitLog("JDBCResultSet.next-close()");
			assertTrue(log.contains("\"org\\/h2\\/jdbcx\\/JdbcDataSource.getConnection()\",\"JDBC\""), log);
			assertTrue(log.contains("\"query\":\"CREATE TABLE IF NOT EXISTS book (id INT, title VARCHAR(100))\""));
			// The first parameter slot is null, then 7 and the quoted string, in bind order.
			assertTrue(log.contains("\"params\":[null,\"7\",\"'Seven Seas'\"]"));
			assertTrue(log.contains("JdbcConnection.prepareCall()"));
			assertTrue(log.contains("\"query\":\"SELECT COUNT(*) FROM book WHERE id = ?\""));
			assertTrue(log.contains("JdbcConnection.commit()") && log.contains("JdbcConnection.rollback()"));
			assertTrue(log.contains("\"DELETE FROM book WHERE title = 'gone'\""));
			// ResultSet fetch 수와 database.fetch.warnings 경고 (노드의 걸린 시간과 CPU 시간은 기계의 빠르기에 달렸다)
			assertTrue(Pattern.compile("JDBCResultSet\\.next-close\\(\\)\",\"JDBC\",\\d+,\\d+,[^,]*,\\{\"fetch\":5,").matcher(log).find(), log);
			assertTrue(log.contains("\"warn\":[\"Too many resultset fetch [count:3,"));
		}
	}

	@Test
	void parameterizeRemovesLiterals(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, LibraryApp.class, with("transaction.trace.sql.parameterize=true"))) {
			run.get("/jdbc");
			String trace = run.awaitSent("trace");
			assertTrue(trace.contains("DELETE FROM book WHERE title = #"), trace);
			assertFalse(trace.contains("'gone'"), trace);
		}
	}

	@Test
	void outboundHttpCallsCarryTheTransactionId(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, LibraryApp.class, SETTINGS)) {
			assertEquals("urlconnection:200 true okhttp:true resttemplate:true", run.get("/http").trim());

			String log = run.awaitLog("RestTemplate.doExecute()");
			for (String call : new String[] { "java\\/net\\/HttpURLConnection.getResponseCode()", "okhttp3\\/internal\\/connection\\/RealCall.execute()",
					"org\\/springframework\\/web\\/client\\/RestTemplate.doExecute()" }) {
				// Each node runs from the call's text to the first '}' after it.
				String node = log.substring(log.indexOf(call));
				node = node.substring(0, node.indexOf('}'));
				assertTrue(node.contains("\"detail\":\"http:\\/\\/localhost:" + run.port + "\\/echo\",\"c\":200"), node);
			}
		}
	}

	@Test
	void auditLogHoldsTheTransactionWithItsSqlAndHttpCalls(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, LibraryApp.class, with("audit.log.enabled=true", "audit.log.dir=" + dir.toString().replace('\\', '/'),
				"audit.log.filename=audit.log"))) {
			run.get("/jdbc");
			run.get("/http");
			File audit = dir.resolve("audit.log").toFile();
			// Polls every 250 ms for up to 30 s until the /http transaction is in the file. A file
			// not yet created reads as empty.
			long deadline = System.currentTimeMillis() + 30000;
			String text = "";
			while (!text.contains("\\/http") && System.currentTimeMillis() < deadline) {
				Thread.sleep(250);
				text = audit.exists() ? new String(Files.readAllBytes(audit.toPath()), StandardCharsets.UTF_8) : "";
			}
			assertTrue(text.contains("INSERT INTO book VALUES (?, ?)"), text);
			assertTrue(text.contains("http:\\/\\/localhost:" + run.port + "\\/echo"), text);
		}
	}

	@Test
	void editedConfigurationIsReloadedWhileRunning(@TempDir Path dir) throws Exception {
		// A threshold of 600000 keeps this request from producing a trace before the edit.
		try (AgentRun run = new AgentRun(dir, SETTINGS[0], SETTINGS[1], "transaction.trace.threshold=600000")) {
			run.get("/hello");
			// Waiting for the time data means the request was handled before the absence of a
			// trace is checked.
			run.awaitSent("time");
			assertFalse(run.agentLog().contains("[\"trace\""));

			Path conf = dir.resolve("khan-agent.conf");
			String text = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8).replace("transaction.trace.threshold=600000", "transaction.trace.threshold=0");
			Files.write(conf, text.getBytes(StandardCharsets.UTF_8));
			// Moves the modification time 2 s ahead so it surely differs from the earlier value,
			// even where file times are coarse.
			conf.toFile().setLastModified(System.currentTimeMillis() + 2000);
			// Sends the second request only after the agent reports the reload; otherwise it could
			// still run under the old threshold.
			run.awaitLog("config file updated successfully");

			run.get("/hello");
			assertTrue(run.awaitSent("trace").contains("\\/hello"));
		}
	}
}
