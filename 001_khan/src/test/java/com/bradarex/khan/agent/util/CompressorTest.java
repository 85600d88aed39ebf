/*
 * Round-trips data through Compressor.compress and decompress. Repetitive UTF-8 text must shrink
 * and come back byte for byte, and random bytes must come back exact.
 */
package com.bradarex.khan.agent.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CompressorTest {

	@Test
	void textComesBackExactAndSmaller() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			// The records differ only in the counter and include non-ASCII text, giving repetitive
			// multi-byte input.
			sb.append("[\"metric\",\"\",[1700000000000,").append(i).append(",\"트랜잭션 aaaaaaa\"]]");
		}
		byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);

		byte[] packed = Compressor.compress(text);

		assertTrue(packed.length < text.length);
		assertArrayEquals(text, Compressor.decompress(packed));
	}

	@Test
	void binaryPastAFullCodeTableComesBackExact() {
		// random bytes fill the 65536-entry table, so the tail runs with the frozen table
		byte[] data = new byte[300000];
		// A fixed seed gives the same input on every run.
		new Random(3).nextBytes(data);

		assertArrayEquals(data, Compressor.decompress(Compressor.compress(data)));
	}
}
