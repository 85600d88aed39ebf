/*
 * Loads the sample agent configuration into KhanAgent.agentConfig once for the class. The test
 * then ends a CacheTracer with an exception and checks that the exception's message becomes the
 * tracer's error message.
 */
package com.bradarex.khan.agent.tracers.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.SampleConfig;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CacheTracer 가 예외로 끝난 캐시 호출을 기록한다.
 */
class CacheTracerTest {

	/** 트레이서가 읽는 KhanAgent.agentConfig: 예제 설정, 로그는 임시 폴더에. */
	@BeforeAll
	static void agentConfig(@TempDir Path dir) throws Exception {
		KhanAgent.agentConfig = SampleConfig.load(dir);
		// Clearing khan.config.file after loading keeps the property from reaching other tests in
		// the same JVM.
		System.clearProperty("khan.config.file");
	}

	@Test
	void failedCallKeepsItsError() {
		TransactionStore store = new TransactionStore();
		CacheTracer tracer = new CacheTracer(store, "org/infinispan/cache/impl/CacheImpl", "get", "users");
		// A DefaultTracer on the same store is set as the parent before quit is called.
		tracer.setParentTracer(new DefaultTracer(store, "demo/Service", "find", null, null));

		tracer.quit(new IllegalStateException("cache down"));
		assertEquals("cache down", tracer.getErrorMessage());
	}
}
