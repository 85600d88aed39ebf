/*
 * Each test starts an application through AgentRun with the settings below, sends one request,
 * checks the body, and then waits with awaitSent for the text sent under "trace". It asserts on
 * substrings of that text. The try-with-resources block closes the run even when an assertion
 * fails.
 */
package com.bradarex.khan.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 엮인 코드가 만든 트랜잭션을, 수집 서버 없이 DispatchService 가 debug 로그로 내보낸 것에서 읽는다.
 */
class WeavingIT {

	/**
	 * These are key=value settings. The second test reuses them by index, so their order matters.
	 */
	private static final String[] SETTINGS = { "khan.withoutserver=true", "log.level=DEBUG", "transaction.trace.threshold=0" };

	@Test
	void servletRequestIsTracedWithItsSql(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, SETTINGS)) {
			assertEquals("hello from H2", run.get("/hello").trim());

			String trace = run.awaitSent("trace");
			// The Java literal here is \/hello: the trace text carries the URI with its slash
			// escaped, as a JSON writer may do.
			assertTrue(trace.contains("\\/hello"), trace);
			assertTrue(trace.contains("SELECT 'hello from H2'"), trace);
		}
	}

	@Test
	void annotatedUserAndFailingMethodsAreTraced(@TempDir Path dir) throws Exception {
		// Selects Job.compute and Job.fail for a user interceptor, so both show up in the trace
		// next to the @GET and @TraceMethod methods.
		String[] settings = { SETTINGS[0], SETTINGS[1], SETTINGS[2], "interceptors=com.bradarex.khan.example.WovenApp.Job=compute,fail" };
		try (AgentRun run = new AgentRun(dir, WovenApp.class, settings)) {
			// Follows WorkServlet's fixed order: resource, traced, compute, then fail, whose
			// exception is caught and its message appended.
			assertEquals("resource traced computed caught worker failed", run.get("/work").trim());

			String trace = run.awaitSent("trace");
			assertTrue(trace.contains("\\/work"), trace);
			assertTrue(trace.contains("resource"), trace);
			assertTrue(trace.contains("traced"), trace);
			assertTrue(trace.contains("compute"), trace);
			assertTrue(trace.contains("fail"), trace);
		}
	}

	@Test
	void anEscapingExceptionReachesTheApplicationAndMarksTheTrace(@TempDir Path dir) throws Exception {
		try (AgentRun run = new AgentRun(dir, WovenApp.class, SETTINGS)) {
			// With fail=1 the second Job.fail call escapes the servlet. The error body Tomcat
			// writes then carries the exception text.
			assertTrue(run.get("/work?fail=1").contains("java.lang.IllegalStateException: worker failed"));

			String trace = run.awaitSent("trace");
			assertTrue(trace.contains("\"errmsg\":\"worker failed\""), trace);
			assertTrue(trace.contains("\"status\":500"), trace);
		}
	}
}
