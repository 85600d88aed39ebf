package com.bradarex.khan.agent.config;

import com.bradarex.khan.agent.KhanAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 배포용 예제 설정(conf/khan-agent.conf)을 임시 폴더로 복사하고 일부 키를 바꿔 AgentConfig 로 읽는다.
 * 로그는 그 폴더에 쓴다. khan.config.file 은 복사본을 가리킨 채로 남는다.
 */
public final class SampleConfig {

	private SampleConfig() {
	}

	/** replacements: 바꿀 글과 새 글을 번갈아. */
	public static AgentConfig load(Path dir, String... replacements) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get("conf", "khan-agent.conf")), StandardCharsets.UTF_8);
		text = text.replace("log.dir=.", "log.dir=" + dir.toString().replace('\\', '/'));
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		File conf = dir.resolve("khan-agent.conf").toFile();
		Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
		System.setProperty("khan.config.file", conf.getAbsolutePath());
		return new AgentConfig(KhanAgent.getInstance());
	}
}
