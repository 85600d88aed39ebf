/*
 * Each test copies the sample config into its own temp dir, applies text replacements and checks
 * what AgentConfig reads from it. clearProperty removes khan.config.file after each test, so no
 * test reads another test's copy.
 */
package com.bradarex.khan.agent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AgentConfig 가 배포용 예제 설정 파일(conf/khan-agent.conf)을 읽는다.
 */
class AgentConfigTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearProperty() {
		System.clearProperty("khan.config.file");
	}

	/** 이 테스트의 임시 폴더에서 SampleConfig 로 읽는다. */
	private AgentConfig load(String... replacements) throws Exception {
		return SampleConfig.load(dir, replacements);
	}

	@Test
	void sampleFileIsRead() throws Exception {
		// The first text of each pair must appear verbatim in the sample, or String.replace leaves
		// the file as it is. This pair keeps the line and adds a two-item suffix list, which the
		// later length check counts.
		AgentConfig config = load("sql.capture.enabled=true", "sql.capture.enabled=true\ntransaction.exclude.url.suffix=.css,.png");

		assertEquals("sample-app", config.getApplicationName());
		assertEquals(8080, config.getKhanPort());
		assertEquals(3000f, config.getApdexThresholdMillis());
		assertEquals(3000f, config.getTransactionTraceThreshold());
		assertEquals(2000, config.getMaxTraceLine());
		assertTrue(config.sqlCaptureEnabled);
		assertFalse(config.isWithoutServer());
		assertFalse(config.isAsyncServletEnabled());
		assertEquals(2, config.getExcludeUrlSuffixes().length);
		// The log lands in the temp dir because SampleConfig rewrites log.dir.
		assertTrue(new File(dir.toFile(), "khan-agent.log").exists());
	}

	@Test
	void serverUrlFromPlainHttpAndBase64Hosts() throws Exception {
		// A plain host comes back unchanged. An http URL becomes ws with the same host and port.
		assertEquals("localhost", load().getKhanServerUrl());
		assertEquals("ws://collector.example:7000", load("khan.host=localhost", "khan.host=http://collector.example:7000").getKhanServerUrl());
		// "ws://collector.example:700" 을 Base64 로 적은 값
		assertEquals("ws://collector.example:700", load("khan.host=localhost", "khan.host=d3M6Ly9jb2xsZWN0b3IuZXhhbXBsZTo3MDA=").getKhanServerUrl());
	}

	@Test
	void missingHostIsRefused() {
		// Replacing the line with an empty string leaves no khan.host key at all.
		RuntimeException e = assertThrows(RuntimeException.class, () -> load("khan.host=localhost", ""));
		assertEquals("khan.host property must be set.", e.getMessage());
	}

	@Test
	void missingThresholdsTakeDefaults() throws Exception {
		// Removes three keys. The defaults equal the values from the first test, where
		// apdex.threshold=3 reads as 3000 ms.
		AgentConfig config = load("apdex.threshold=3", "", "transaction.trace.threshold=3000", "",
				"transaction.trace.sql.stacktrace.threshold=3000", "");

		assertEquals(3000f, config.getApdexThresholdMillis());
		assertEquals(3000f, config.getTransactionTraceThreshold());
		assertEquals(3000f, config.getSqlStacktraceThreshold());
	}

	@Test
	void lowerCaseLogLevelConfiguresLogger() throws Exception {
		// LoggerFactory2 holds static state, so this debug level stays in force for later tests in
		// the same JVM.
		load("log.level=INFO", "log.level=debug");

		assertTrue(new File(dir.toFile(), "khan-agent.log").exists());
		assertTrue(LoggerFactory2.getLogger().isDebugEnabled());
	}

	@Test
	void newerReloadIsWrittenAndApplied() throws Exception {
		AgentConfig config = load();
		Map<String, Object> reload = new HashMap<String, Object>();
		// Long.MAX_VALUE makes this reload newer than the file that was loaded.
		reload.put("last.modified", Long.MAX_VALUE);
		reload.put("transaction.trace.max.line", 500);

		config.reloadConfig(reload);

		assertEquals(500, config.getMaxTraceLine());
	}
}
