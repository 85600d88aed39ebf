/*
 * Configures LoggerFactory2 to write khan-agent.log in a temporary folder at INFO, logs three
 * messages and reads the file back. DEBUG output must be dropped, and each line must name the
 * calling class. Braces with text inside must stay as written, and each bare {} takes the next
 * argument in order.
 */
package com.bradarex.khan.agent.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradarex.khan.agent.org.pmw.tinylog.Level;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerFactory2Test {

	@Test
	void linesNameTheCallingClass(@TempDir Path dir) throws Exception {
		LoggerFactory2.configure(dir.toString(), "khan-agent.log", Level.INFO, 1, 1000000);
		Logger2 log = LoggerFactory2.getLogger();

		log.info("plain {not a placeholder}");
		log.info("connected to {}:{}", "collector", 7000);
		log.debug("below the level");

		List<String> lines = Files.readAllLines(new File(dir.toFile(), "khan-agent.log").toPath(), StandardCharsets.UTF_8);
		// Two lines, not three: the debug call is below the configured INFO level.
		assertEquals(2, lines.size(), lines.toString());
		assertTrue(lines.get(0).contains(LoggerFactory2Test.class.getName() + ".linesNameTheCallingClass()"), lines.get(0));
		assertTrue(lines.get(0).endsWith("plain {not a placeholder}"), lines.get(0));
		assertTrue(lines.get(1).contains(LoggerFactory2Test.class.getName() + "."), lines.get(1));
		assertTrue(lines.get(1).endsWith("connected to collector:7000"), lines.get(1));
	}
}
