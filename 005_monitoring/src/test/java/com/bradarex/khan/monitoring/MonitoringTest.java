package com.bradarex.khan.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs both programs as they are started from the README, against the JBoss stand-in of
 * stubs/jboss (its model files standalone.dmr and domain.dmr), and reads the rows Printer logs.
 */
class MonitoringTest {
	/**
	 * Every child started by start(), so stop() can kill it even when a test fails partway
	 * through.
	 */
	private final List<Process> processes = new ArrayList<Process>();
	/**
	 * Lines from all children, interleaved as they arrive; waitFor and nextRow take lines off it,
	 * so a line they skip is gone for any later read.
	 */
	private final BlockingQueue<String> output = new LinkedBlockingQueue<String>();

	@AfterEach
	void stop() {
		for (Process process : processes) process.destroyForcibly();
	}

	@Test
	void standalonePrintsTheModelsDataSourceAndQueueInTheirColumns() throws Exception {
		int port = freePort();
		standIn("standalone.dmr", port);
		start(StandaloneMonitoring.class.getName(), "-host=localhost", "-port=" + port, "-username=admin", "-password=secret", "-interval=1");
		// Two rows in a row must match, so a second poll over the same connection has to report
		// the same values.
		for (int i = 0; i < 2; i++) {
			String[] row = nextRow();
			assertEquals("app01.example", row[1]);
			// Columns 6 to 9 hold the server name, the two ports and the state.
			assertEquals("standalone-node,8080,8009,running", join(row, 6, 10));
			assertEquals("4", row[12]);
			// Datasource #, Name, Current, Available, Capacity, Queue #, Name, High Count, Current Count
			assertEquals("1,ExampleDS,3,17,20,1,testQueue,7,5", join(row, 15, row.length));
		}
	}

	@Test
	void domainPrintsEveryStartedServerOnTwoPassesInARow() throws Exception {
		int port = freePort();
		int remoting = freePort();
		while (!isFree(remoting + 150)) remoting = freePort();
		standIn("domain.dmr", port, "-Djboss.remoting.port=" + remoting);
		start(DomainMonitoring.class.getName(), "-host=localhost", "-port=" + port, "-username=admin", "-password=secret", "-interval=1");
		// Each pass expects a server-one row immediately followed by a server-two row, so the
		// print order is part of the check.
		for (int pass = 0; pass < 2; pass++) {
			String[] one = nextRow();
			assertEquals("server-one,8080,8009,running", join(one, 6, 10));
			// One datasource, ExampleDS, with current 2, available 18 and capacity 20, followed by
			// a queue count of 0.
			assertEquals("1,ExampleDS,2,18,20,0", join(one, 15, one.length));
			// server-two: its own binding group with offset 150; server-three is stopped
			String[] two = nextRow();
			// The base ports shifted by the offset of 150: 8080 + 150 = 8230 and 8009 + 150 =
			// 8159.
			assertEquals("server-two,8230,8159,running", join(two, 6, 10));
			// A datasource count of 0, then one queue, orderQueue, with a high count of 9 and a
			// current count of 1.
			assertEquals("0,1,orderQueue,9,1", join(two, 15, two.length));
		}
	}

	@Test
	void standaloneWithoutAServerSaysSoAndStops() throws Exception {
		Process process = start(StandaloneMonitoring.class.getName(), "-host=localhost", "-port=" + freePort(), "-username=admin", "-password=secret");
		// waitFor returns false on timeout, which fails the test instead of hanging it.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// contains matches a whole line exactly; the queue's text is the failure message, so every
		// captured line is shown.
		assertTrue(output.contains("Server is not running"), output.toString());
		assertEquals(255, process.exitValue());
	}

	private void standIn(String model, int port, String... properties) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(properties));
		// JVM properties must come before the main class. The model path is resolved against the
		// test's working directory.
		args.addAll(Arrays.asList("com.bradarex.khan.stubs.jboss.JBossStandIn", "../stubs/jboss/" + model, "" + port, "admin", "secret"));
		start(args.toArray(new String[0]));
		// Lines printed before the ready line are consumed and dropped.
		waitFor("JBoss stand-in listening on port " + port);
	}

	private Process start(String... args) throws Exception {
		// Uses the test JVM's own java executable and class path, so the children can load the
		// classes under test.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		// Stderr is merged into stdout because java.util.logging's console handler writes to
		// stderr, and Printer's rows must reach the queue.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		processes.add(process);
		// One reader thread per child drains its output; without it, a full pipe buffer would
		// stall the child.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) output.add(line);
			} catch (Exception e) {
				// the process was stopped
			}
		});
		// Daemon threads, so a reader still blocked on a live child never keeps the test JVM
		// running.
		reader.setDaemon(true);
		reader.start();
		return process;
	}

	private String waitFor(String prefix) throws Exception {
		// Each poll waits up to 60 seconds for the next line; a null means that much silence and
		// ends in the AssertionError.
		for (String line; (line = output.poll(60, TimeUnit.SECONDS)) != null;) {
			if (line.startsWith(prefix)) return line;
		}
		throw new AssertionError("no line starting with " + prefix);
	}

	/** A Printer row, as java.util.logging writes it: Time, Hostname, ... */
	private String[] nextRow() throws Exception {
		String line;
		// Only lines whose text starts with a timestamp followed by a comma count as rows; any
		// other INFO line is skipped.
		while (!(line = waitFor("INFO: ")).matches("INFO: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,.*")) {
			// other log lines
		}
		// Column 0 is the time and column 1 the host name. split drops trailing empty strings, so
		// an empty last column makes the array shorter.
		return line.substring("INFO: ".length()).split(",");
	}

	private static String join(String[] row, int from, int to) {
		// Covers the range from inclusive to to exclusive, so join(row, 6, 10) rejoins columns 6
		// to 9.
		return String.join(",", Arrays.copyOfRange(row, from, to));
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port; the socket closes on return, so the child can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static boolean isFree(int port) {
		// Binds the port and releases it immediately; any exception on binding counts as taken.
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
