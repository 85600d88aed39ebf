/*
 * Writes 100 random bytes with LicenseWriter and reads them back with LicenseReader. The text must
 * split into three lines, the first two of 64 characters each, and must decode to the same bytes;
 * empty input reads as an empty array.
 */
package com.bradarex.khan.license.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.Random;

import org.junit.jupiter.api.Test;

class LicenseLinesTest {

	@Test
	void writtenLinesReadBackIdentical() throws Exception {
		byte[] license = new byte[100];
		new Random(7).nextBytes(license);

		String text = new LicenseWriter().writeEncoded(license);

		String[] lines = text.split("\n");
		assertEquals(3, lines.length);
		assertEquals(64, lines[0].length());
		assertEquals(64, lines[1].length());
		assertArrayEquals(license, new LicenseReader(new StringReader(text)).readLicense());
	}

	@Test
	void emptyInputReadsAsEmptyArray() throws Exception {
		assertEquals(0, new LicenseReader(new StringReader("")).readLicense().length);
	}
}
