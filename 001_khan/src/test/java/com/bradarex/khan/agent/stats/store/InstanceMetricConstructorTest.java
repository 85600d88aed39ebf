/*
 * Records one Apdex sample under each of two namespaces and checks that
 * InstanceMetricConstructor.construct merges them into the metric under the empty namespace.
 */
package com.bradarex.khan.agent.stats.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradarex.khan.agent.stats.ApdexStatData;
import com.bradarex.khan.agent.stats.MetricType;

import org.junit.jupiter.api.Test;

/**
 * InstanceMetricConstructor 가 이름공간별 Apdex 를 인스턴스 Apdex 하나로 모은다.
 */
class InstanceMetricConstructorTest {

	@Test
	void instanceApdexKeepsSmallestMinimum() {
		AbstractStatStore store = new AbstractStatStore() {
			@Override
			public String getName() {
				return "TEST";
			}
		};
		store.getMetric("/a", "apdex", MetricType.APDEX).recordApdex(100, 200);
		store.getMetric("/b", "apdex", MetricType.APDEX).recordApdex(40, 200);

		InstanceMetricConstructor.construct(store);

		ApdexStatData instance = store.getApdexMetric("").getApdexStatData();
		// Samples of 100 under /a and 40 under /b give a minimum of 40, a maximum of 100 and a
		// count of 2.
		assertEquals(40, instance.getMinResponseTime());
		assertEquals(100, instance.getMaxResponseTime());
		assertEquals(2, instance.getCount());
	}
}
