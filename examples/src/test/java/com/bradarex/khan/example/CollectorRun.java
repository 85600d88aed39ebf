package com.bradarex.khan.example;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 수집 서버 대역(stubs/collector)을 자식 프로세스로 띄운다: 받은 패킷마다 한 줄을 찍고, 표준 입력으로 명령을 받는다.
 */
class CollectorRun implements AutoCloseable {

	final Path out;
	final int port;
	final Process process;
	private final Writer commands;

	CollectorRun(Path dir) throws Exception {
		out = dir.resolve("collector.txt");
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", System.getProperty("khan.collector.jar"), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(out.toFile()).start();
		commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		awaitLine("listening on port");
	}

	String output() throws Exception {
		return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
	}

	/** parts 를 모두 담은 첫 줄 (최대 60초 기다린다). */
	String awaitLine(String... parts) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			String line = AgentRun.firstLine(output(), "", parts);
			if (line != null) {
				return line;
			}
			Thread.sleep(250);
		}
		throw new AssertionError("no line with " + String.join(" + ", parts) + " in:\n" + output());
	}

	/** 표준 입력으로 명령 한 줄 (대역이 연결된 에이전트마다 보낸다). */
	void command(String line) throws Exception {
		commands.write(line + "\n");
		commands.flush();
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
