package com.bradarex.khan.agent.tracers.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradarex.khan.agent.tracers.cache.CacheTracerTest;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HttpTracer 가 외부 HTTP 호출의 끝을 기록한다.
 */
class HttpTracerTest {

	/** 트레이서가 읽는 KhanAgent.agentConfig 를 CacheTracerTest 처럼 채운다. */
	@BeforeAll
	static void agentConfig(@TempDir Path dir) throws Exception {
		CacheTracerTest.agentConfig(dir);
	}

	@Test
	void nullResponseLeavesNoStatusCode() {
		HttpTracer tracer = new HttpTracer(new TransactionStore(), "org/apache/http/impl/client/CloseableHttpClient", "doExecute", null, new Object[3]);
		tracer.setClientType("httpclient4");
		tracer.quit(0, null);
		assertEquals(-1, tracer.getStatusCode());
	}
}
