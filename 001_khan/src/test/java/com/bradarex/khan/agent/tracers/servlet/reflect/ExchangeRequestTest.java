/*
 * Hands ExchangeRequest a plain object that has the exchange's method names and checks that
 * getRemoteAddr, reading it by reflection, returns the source address's host when no header is
 * found.
 */
package com.bradarex.khan.agent.tracers.servlet.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/**
 * ExchangeRequest 가 exchange 객체(HttpServerExchange 모양)를 리플렉션으로 읽는다.
 */
class ExchangeRequestTest {

	/** 헤더가 하나도 없는 요청을 10.1.2.3 에서 받은 exchange. */
	public static class Exchange {
		public Headers getRequestHeaders() {
			return new Headers();
		}

		public InetSocketAddress getSourceAddress() {
			return new InetSocketAddress("10.1.2.3", 40112);
		}
	}

	public static class Headers {
		public String getFirst(String name) {
			// Every header lookup returns null, so no proxy header is ever present.
			return null;
		}
	}

	@Test
	void remoteAddrWithoutProxyHeadersIsThePeer() throws Exception {
		assertEquals("10.1.2.3", new ExchangeRequest(new Exchange()).getRemoteAddr());
	}
}
