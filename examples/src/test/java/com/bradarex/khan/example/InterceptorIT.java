/*
 * Starts InterceptorApp under the agent and checks the trace left by one /clients request. The
 * first test turns on the filter and async servlet interceptors. It checks the reply's echoed ids
 * against the trace's t_id, then checks each HTTP client's, the filter's and the Struts action's
 * entry. The second test turns the filter interceptor off and checks that the action is still
 * traced but the filter is not. entry cuts one tracer object out of the trace text for the checks.
 */
package com.bradarex.khan.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 내장 인터셉터를 실제 라이브러리로, 엮인 경로에서 시험한다: InterceptorApp 의 /clients 요청 하나가 남긴 trace.
 */
class InterceptorIT {

	private static final String[] SETTINGS = { "khan.withoutserver=true", "log.level=DEBUG", "transaction.trace.threshold=0" };

	@Test
	void httpClientsStrutsActionAndFilterAreTraced(@TempDir Path dir) throws Exception {
		// Base settings plus the two interceptor switches this test needs on.
		String[] settings = { SETTINGS[0], SETTINGS[1], SETTINGS[2], "enable.filter.interceptor=true", "enable.async.servlet.interceptor=true" };
		try (AgentRun run = new AgentRun(dir, InterceptorApp.class, settings)) {
			String body = run.get("/clients").trim();

			String trace = run.awaitSent("trace");
			// Reads the t_id value: 8 is the length of "t_id":" with its quotes, and the value
			// runs to the next quote.
			String tid = trace.substring(trace.indexOf("\"t_id\":\"") + 8, trace.indexOf('"', trace.indexOf("\"t_id\":\"") + 8));
			// 루프백 서버가 돌려준 khan.tid 헤더: 트랜잭션 id 와 호출마다 하나씩 늘어난 깊이
			assertEquals(tid + "___1 " + tid + "___2 okhttp 200 success", body);
			// Each pair is the traced method text and the client query value its echo request
			// carried.
			for (String[] call : new String[][] { { "HttpClient.executeMethod()", "hc3" }, { "InternalHttpClient.doExecute()", "hc4" },
					{ "InterceptorApp$StatusCallback.onResponse()", "okhttp" } }) {
				String entry = entry(trace, call[0]);
				assertTrue(entry.contains("\"HTTP\""), entry);
				assertTrue(entry.contains("\"detail\":\"http:\\/\\/localhost:"), entry);
				assertTrue(entry.contains("\"q\":\"client=" + call[1] + "\""), entry);
				assertTrue(entry.contains("\"c\":200"), entry);
			}
			assertTrue(entry(trace, "InterceptorApp$MarkFilter.doFilter()").contains("\"Filter\""), trace);
			assertTrue(entry(trace, "InterceptorApp$HelloAction.execute()").contains("\"Struts\""), trace);
			// The agent log must show no interceptor failing to load or start.
			assertFalse(run.agentLog().contains("exception while loading/initializing interceptor"), run.agentLog());
		}
	}

	@Test
	void filterIsNotTracedWhenSwitchedOff(@TempDir Path dir) throws Exception {
		String[] settings = { SETTINGS[0], SETTINGS[1], SETTINGS[2], "enable.filter.interceptor=false" };
		try (AgentRun run = new AgentRun(dir, InterceptorApp.class, settings)) {
			run.get("/clients");

			String trace = run.awaitSent("trace");
			assertTrue(trace.contains("InterceptorApp$HelloAction.execute()"), trace);
			assertFalse(trace.contains("MarkFilter"), trace);
		}
	}

	/** trace 에서 name 으로 시작하는 tracer 항목 (자식 목록 앞까지). */
	private static String entry(String trace, String name) {
		// The first occurrence of the name is used, so a name that also appears earlier in the
		// trace would give the wrong entry.
		int start = trace.indexOf(name);
		assertTrue(start >= 0, name + " not in " + trace);
		// The cut ends at the first '}' after the first '{' past the name, which assumes that
		// object holds no nested braces.
		return trace.substring(start, trace.indexOf('}', trace.indexOf('{', start)) + 1);
	}
}
