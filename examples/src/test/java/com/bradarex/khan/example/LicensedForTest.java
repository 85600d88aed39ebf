package com.bradarex.khan.example;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.monitor.MBeanStat;
import com.bradarex.khan.agent.protocol.SessionToken;

/**
 * 테스트에서만: 수집 서버의 라이선스 허가 없이 MBeanStat 이 rt.mbean 을 내보내게 한다 (수집 서버 이슈의 테스트처럼
 * 세션 토큰을 건넨다). 보낸 내용은 debug 로그의 "sendDataToServer==>" 다음 줄에 남는다. 30초 준비 시간도 없앤다.
 * khan.withoutserver=true 이면 아무것도 하지 않는다.
 */
final class LicensedForTest {

	static void begin() {
		if (!KhanAgent.getInstance().getAgentConfig().isWithoutServer()) {
			MBeanStat.statsIntervalMillis = 0;
			SessionToken.getInstance().setToken("test-only");
		}
	}
}
