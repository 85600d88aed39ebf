package com.bradarex.khan.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlaceholderResolverTest {

	@Test
	void systemPropertyKeepsTextAroundIt() {
		// khan.test.unset 은 설정되지 않은 속성이라 ':' 뒤의 기본값이 들어간다.
		assertEquals("http://collector:7000/api", PlaceholderResolver.getProperty("http://${khan.test.unset:collector}:7000/api", null));
	}
}
