/*
 * Records three 2xx codes and one 404, then checks the JSON array that ResponseStatusStatData
 * writes.
 */
package com.bradarex.khan.agent.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * ResponseStatusStatData 가 상태 코드를 200, 300, 400, 500 묶음으로 센다.
 */
class ResponseStatusStatDataTest {

	@Test
	void every2xxCodeCountsAs200() throws Exception {
		ResponseStatusStatData data = new ResponseStatusStatData();
		data.record(200);
		data.record(201);
		data.record(204);
		data.record(404);

		StringWriter out = new StringWriter();
		data.writeJSONString(out);
		// The 2xx codes fill the first slot and the 404 the third; the final 4 equals the number
		// of codes recorded.
		assertEquals("[3,0,1,0,4]", out.toString());
	}
}
