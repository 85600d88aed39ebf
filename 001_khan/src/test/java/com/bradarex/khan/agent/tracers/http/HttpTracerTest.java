/*
 * Loads the sample agent configuration, then quits an HttpTracer for an HttpClient doExecute call
 * that has no response, and checks that the status code stays -1.
 */
package com.bradarex.khan.agent.tracers.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.SampleConfig;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HttpTracer 가 외부 HTTP 호출의 끝을 기록한다.
 */
class HttpTracerTest {

	/** 트레이서가 읽는 KhanAgent.agentConfig: 예제 설정, 로그는 임시 폴더에. */
	@BeforeAll
	static void agentConfig(@TempDir Path dir) throws Exception {
		KhanAgent.agentConfig = SampleConfig.load(dir);
		System.clearProperty("khan.config.file");
	}

	@Test
	void nullResponseLeavesNoStatusCode() {
		// The target is null, and the three-slot argument array holds only nulls.
		HttpTracer tracer = new HttpTracer(new TransactionStore(), "org/apache/http/impl/client/CloseableHttpClient", "doExecute", null, new Object[3]);
		tracer.setClientType("httpclient4");
		// quit gets 0 and a null response; getStatusCode then reports -1.
		tracer.quit(0, null);
		assertEquals(-1, tracer.getStatusCode());
	}
}
