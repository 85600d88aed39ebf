/*
 * Starts the example app with the agent attached and no collector, then reads the agent log for
 * each startup step and service. A second run blanks application.name and expects the app to keep
 * serving while the agent reports itself disabled on stdout and registers no transformer.
 */
package com.bradarex.khan.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 에이전트 시작: 설정 읽기, 인터셉터 로드, transformer 등록, 서비스 시작 (수집 서버 없이).
 */
class AgentStartIT {

	@Test
	void agentStartsWithTheApplication(@TempDir Path dir) throws Exception {
		// Both requests must return the H2 greeting while the agent is attached.
		try (AgentRun run = new AgentRun(dir, "khan.withoutserver=true")) {
			assertEquals("hello from H2", run.get("/hello").trim());
			assertEquals("hello from H2", run.get("/hello").trim());

			// Waits up to 30 seconds, then returns the log as it stands even if the text never
			// appeared, so the checks below still report what was logged.
			String log = run.awaitLog("Services started");
			assertTrue(log.contains("KHAN Logger successfully initialized."), log);
			assertTrue(log.contains("All interceptors loaded successfully"), log);
			assertTrue(log.contains("TraceTransformer registered"), log);
			for (String service : new String[] { "HeapStat", "GCStat", "MBeanStat", "ActiveTransactionService", "TracerService", "DispatchService" }) {
				assertTrue(log.contains("Service started : " + service), service);
			}
			// No ERROR anywhere in the log.
			assertFalse(log.contains("ERROR"), log);
		}
	}

	@Test
	void configErrorDisablesOnlyTheAgent(@TempDir Path dir) throws Exception {
		// application.name= replaces the sample's line with an empty value.
		try (AgentRun run = new AgentRun(dir, "khan.withoutserver=true", "application.name=")) {
			assertEquals("hello from H2", run.get("/hello").trim());
			assertTrue(run.stdout().contains("Agent disabled: application.name must be set"), run.stdout());
			assertFalse(run.agentLog().contains("TraceTransformer registered"));
		}
	}
}
