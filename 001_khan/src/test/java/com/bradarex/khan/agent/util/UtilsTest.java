/*
 * Sets java.version to a one-part value and then a two-part value, and checks that
 * Utils.getJavaVersion reads each as a float.
 */
package com.bradarex.khan.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void javaVersionWithOneOrTwoParts() {
		String saved = System.getProperty("java.version");
		try {
			System.setProperty("java.version", "17");
			assertEquals(17f, Utils.getJavaVersion());
			System.setProperty("java.version", "11.0");
			assertEquals(11f, Utils.getJavaVersion());
		} finally {
			// The real value is restored even if an assertion fails.
			System.setProperty("java.version", saved);
		}
	}
}
