package com.bradarex.khan.example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 빌드된 에이전트 jar 를 붙인 자식 JVM 으로 예제 애플리케이션을 띄운다 (사용자가 README 대로 하듯이).
 */
class AgentRun implements AutoCloseable {

	final Path dir;
	final int port;
	final Process process;

	/** 예제 설정 파일에서 key=value 줄을 바꾸거나 덧붙여 dir 에 쓴 뒤 애플리케이션을 띄운다. */
	AgentRun(Path dir, Class<?> mainClass, String... settings) throws Exception {
		this.dir = dir;
		String conf = new String(Files.readAllBytes(Paths.get(System.getProperty("khan.sample.conf"))), StandardCharsets.UTF_8);
		conf = conf.replace("log.dir=.", "log.dir=" + dir.toString().replace('\\', '/'));
		for (String setting : settings) {
			String key = setting.substring(0, setting.indexOf('=') + 1);
			conf = conf.contains("\n" + key) ? conf.replaceAll("\n" + key.replace(".", "\\.") + "[^\n]*", "\n" + setting) : conf + "\n" + setting;
		}
		Files.write(dir.resolve("khan-agent.conf"), conf.getBytes(StandardCharsets.UTF_8));
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-javaagent:" + System.getProperty("khan.agent.jar"),
				"-Dkhan.config.file=" + dir.resolve("khan-agent.conf"),
				"-cp", System.getProperty("khan.example.jar") + File.pathSeparator + Paths.get(AgentRun.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + testLibraries(mainClass),
				mainClass.getName(), String.valueOf(port)));
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("stdout.txt").toFile()).start();
		long deadline = System.currentTimeMillis() + 60000;
		while (!stdout().contains("listening on port")) {
			if (!process.isAlive() || System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("application did not start:\n" + stdout());
			}
			Thread.sleep(200);
		}
	}

	AgentRun(Path dir, String... settings) throws Exception {
		this(dir, ExampleApp.class, settings);
	}

	/**
	 * 시험 애플리케이션이 쓰는 test 범위 라이브러리: 이 JVM 의 클래스 경로에 있는 jar 중 에이전트 jar 를 뺀 것.
	 * 서로 겹치는 SLF4J 바인딩 (logback, slf4j-simple) 은 그 둘을 직접 부르는 FrameworkApp 에만, 상용 서버 대역 jar 는
	 * StandInApp 에만, 그 weblogic 분류자 jar (weblogic/Server.class 로 ServerDetector 가 WebLogic 을 알아본다) 는 StandInApp.WebLogic 에만,
	 * Resin 과 그 javaee-16 (com.caucho) 은 ResinServerApp 에만 더한다.
	 */
	private static String testLibraries(Class<?> mainClass) {
		StringBuilder jars = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.endsWith(".jar") && !entry.contains("khan-agent") && (mainClass == FrameworkApp.class || !entry.matches(".*(logback-|slf4j-simple).*"))
					&& (mainClass.getEnclosingClass() == StandInApp.class || !entry.contains("khan-appservers-stub"))
					&& (mainClass == StandInApp.WebLogic.class || !entry.endsWith("-weblogic.jar"))
					&& (mainClass == ResinServerApp.class || !entry.contains(File.separator + "caucho" + File.separator))) {
				jars.append(File.pathSeparator).append(entry);
			}
		}
		return jars.toString();
	}

	String stdout() throws Exception {
		return read(dir.resolve("stdout.txt"));
	}

	String agentLog() throws Exception {
		return read(dir.resolve("khan-agent.log"));
	}

	/** 조건이 맞을 때까지 (최대 30초) 에이전트 로그를 다시 읽는다. */
	String awaitLog(String text) throws Exception {
		return await(this::agentLog, text);
	}

	/** 조건이 맞을 때까지 (최대 30초) 애플리케이션의 표준 출력을 다시 읽는다. */
	String awaitStdout(String text) throws Exception {
		return await(this::stdout, text);
	}

	private static String await(Callable<String> source, String text) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!source.call().contains(text) && System.currentTimeMillis() < deadline) {
			Thread.sleep(250);
		}
		return source.call();
	}

	/** 수집 서버 없이 (또는 연결 없이) 에이전트가 debug 로그에 남긴 category 묶음 가운데 texts 를 모두 담은 첫 줄 (최대 30초). */
	String awaitSent(String category, String... texts) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			String line = firstLine(agentLog(), "[\"" + category + "\"", texts);
			if (line != null) {
				return line;
			}
			Thread.sleep(250);
		}
		throw new AssertionError("no " + category + " with " + String.join(" ", texts) + ":\n" + agentLog());
	}

	/** text 의 줄 가운데 prefix 로 시작하고 parts 를 모두 담은 첫 줄, 없으면 null. */
	static String firstLine(String text, String prefix, String... parts) {
		for (String line : text.split("\n")) {
			boolean all = line.startsWith(prefix);
			for (String part : parts) {
				all &= line.contains(part);
			}
			if (all) {
				return line;
			}
		}
		return null;
	}

	String get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String read(Path file) throws Exception {
		return file.toFile().exists() ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
