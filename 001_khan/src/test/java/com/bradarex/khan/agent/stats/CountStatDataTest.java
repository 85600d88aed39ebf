package com.bradarex.khan.agent.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * CountStatData 가 큰 값의 제곱도 long 으로 더한다.
 */
class CountStatDataTest {

	@Test
	void sumOfSquaresOfLargeValue() {
		CountStatData data = new CountStatData();
		data.record(50000);

		assertEquals(2500000000L, data.sumOfSquares);
	}
}
