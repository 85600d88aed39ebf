package com.bradarex.khan.agent.tracers.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CacheTracer 가 예외로 끝난 캐시 호출을 기록한다.
 */
public class CacheTracerTest {

	/** 트레이서가 읽는 KhanAgent.agentConfig: 예제 설정, 로그는 임시 폴더에. HttpTracerTest 도 쓴다. */
	@BeforeAll
	public static void agentConfig(@TempDir Path dir) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get("conf", "khan-agent.conf")), StandardCharsets.UTF_8);
		Path conf = Files.write(dir.resolve("khan-agent.conf"), text.replace("log.dir=.", "log.dir=" + dir.toString().replace('\\', '/')).getBytes(StandardCharsets.UTF_8));
		System.setProperty("khan.config.file", conf.toString());
		KhanAgent.agentConfig = new AgentConfig(KhanAgent.getInstance());
		System.clearProperty("khan.config.file");
	}

	@Test
	void failedCallKeepsItsError() {
		TransactionStore store = new TransactionStore();
		CacheTracer tracer = new CacheTracer(store, "org/infinispan/cache/impl/CacheImpl", "get", "users");
		tracer.setParentTracer(new DefaultTracer(store, "demo/Service", "find", null, null));

		tracer.quit(new IllegalStateException("cache down"));
		assertEquals("cache down", tracer.getErrorMessage());
	}
}
