/*
 * A Java 9+ histogram row with a trailing module column still parses, and the JVM name [B is shown
 * as byte[].
 */
package com.bradarex.khan.agent.heap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HistoEntryTest {

	@Test
	void rowWithTheModuleColumnOfJava9IsAnEntry() {
		HistoEntry entry = HistoEntry.parseLine("   1:         12345         678900  [B (java.base@17.0.2)");

		assertEquals(12345, entry.getInstances());
		assertEquals(678900, entry.getBytes());
		assertEquals("byte[]", entry.getClassName());
	}
}
