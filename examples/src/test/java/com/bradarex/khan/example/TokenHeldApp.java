package com.bradarex.khan.example;

import com.bradarex.khan.agent.protocol.SessionToken;

/**
 * 시험 전용 (테스트 밖에는 두지 않는다): 라이선스 거절 뒤에서 시작한다. 링크가 열리기 전에 에이전트에 세션 토큰을 쥐여 주므로
 * 에이전트는 세션 시작을 보내지 않고 수집 서버 대역으로 데이터를 보낸다. 그다음은 예제 애플리케이션 그대로.
 */
public class TokenHeldApp {

	public static void main(String[] args) throws Exception {
		SessionToken.getInstance().setToken("test-only-token");
		ExampleApp.main(args);
	}
}
