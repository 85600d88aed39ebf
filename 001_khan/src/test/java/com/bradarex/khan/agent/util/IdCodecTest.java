/*
 * Checks that an id from IdGenerator encodes to lowercase letters and digits and decodes back to
 * the same value, and that text with other characters throws NumberFormatException.
 */
package com.bradarex.khan.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IdCodecTest {

	@Test
	void generatedIdSurvivesTheCookie() {
		long id = IdGenerator.next();
		String cookie = IdCodec.encode(id);

		assertTrue(cookie.matches("[0-9a-z]+"), cookie);
		assertEquals(id, IdCodec.decode(cookie));
	}

	@Test
	void tamperedCookieIsRejected() {
		assertThrows(NumberFormatException.class, () -> IdCodec.decode("3k7;x=1"));
	}
}
