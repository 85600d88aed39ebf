/*
 * Checks that collectHistogram runs bin/jmap under the java home it is given and totals that
 * tool's output. The stub jmap is a shell script, so the test needs a POSIX shell.
 */
package com.bradarex.khan.agent.heap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeapHistoCollectorTest {

	@Test
	void jmapOfTheGivenJavaHomeIsRun(@TempDir Path home) throws Exception {
		// 주어진 java home 의 bin/jmap: 한 줄짜리 히스토그램을 찍는다
		Path jmap = home.resolve("bin").resolve("jmap");
		Files.createDirectories(jmap.getParent());
		// One row with 3 instances of 4096 bytes, from which the expected class count of 1 and
		// byte total of 4096 follow.
		Files.write(jmap, "#!/bin/sh\necho '   1:   3   4096  com.example.Given'\n".getBytes(StandardCharsets.UTF_8));
		jmap.toFile().setExecutable(true);

		HeapHistoData data = new HeapHistoCollector().collectHistogram(home.toString(), 1024L);

		assertEquals(1, data.getClasses());
		assertEquals(4096, data.getBytesTotal());
	}
}
