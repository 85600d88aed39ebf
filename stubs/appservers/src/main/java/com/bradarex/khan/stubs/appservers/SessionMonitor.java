package com.bradarex.khan.stubs.appservers;

/**
 * 대역: 에이전트 밖에 있는 세션 관리자(khan.session.manager.enabled)가 애플리케이션마다 올리는 세션 모니터 MBean
 * (com.bradarex.khan.session:type=SessionMonitor,appName=...). SessionStatsCollector 가 읽는 속성과 타입 그대로,
 * 대역 서버의 세션 상태에서 답한다.
 */
public final class SessionMonitor {

	public static void register(StandInServer server, String appName) throws Exception {
		StandInServer.register("com.bradarex.khan.session:type=SessionMonitor,appName=" + appName, new Attributes()
				.with("AppName", () -> appName)
				.with("ActiveSessionCount", () -> Long.valueOf(server.sessions.size()))
				.with("TotalSessionCount", () -> Integer.valueOf(server.sessionsCreated.get()))
				.with("MemorySize", () -> Long.valueOf(server.sessionMemory())));
	}
}
