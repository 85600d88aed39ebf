package com.bradarex.khan.agent.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * ValuePerSec 가 두 표본의 시각 차이로 초당 변화량을 낸다.
 */
class ValuePerSecTest {

	@Test
	void rateUsesTheSampleTimestamps() throws Exception {
		ValuePerSec rate = new ValuePerSec();
		rate.update(1000L, 100L);
		rate.update(2500L, 250L);

		assertEquals(100.0, rate.getValuePerSec());
	}
}
