package com.bradarex.khan.example;

import com.bradarex.khan.agent.protocol.SessionToken;

/**
 * 시험 전용 (테스트 밖에는 두지 않는다): TokenHeldApp 처럼 라이선스 거절 뒤에서 시작해 LibraryApp 을 띄운다.
 */
public class TokenHeldLibraryApp {

	public static void main(String[] args) throws Exception {
		SessionToken.getInstance().setToken("test-only-token");
		LibraryApp.main(args);
	}
}
