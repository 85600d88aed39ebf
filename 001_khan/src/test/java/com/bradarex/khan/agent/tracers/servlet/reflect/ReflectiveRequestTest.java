/*
 * Wraps a proxy HttpServletRequest in ReflectiveRequest and checks two things: the request URI is
 * read through reflection, and reading session attributes never creates a session. The proxy logs
 * each call it receives, so the test can compare the exact calls made.
 */
package com.bradarex.khan.agent.tracers.servlet.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * ReflectiveRequest 가 컨테이너의 HttpServletRequest 를 리플렉션으로 읽는다.
 */
class ReflectiveRequestTest {

	/** 세션이 없는 /orders 요청. 부른 메소드 이름(getSession 은 인자까지)을 calls 에 남긴다. */
	private static HttpServletRequest request(List<String> calls) {
		return (HttpServletRequest) Proxy.newProxyInstance(ReflectiveRequestTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					// Only the first argument is logged, which is enough for getSession(boolean).
					calls.add(method.getName() + (args == null ? "()" : "(" + args[0] + ")"));
					return method.getName().equals("getRequestURI") ? "/orders" : null;
				});
	}

	@Test
	void requestUriPropertyIsRead() throws Exception {
		assertEquals("/orders", new ReflectiveRequest(request(new ArrayList<String>())).getRequestUriProperty());
	}

	@Test
	void sessionAttributesDoNotCreateASession() throws Exception {
		List<String> calls = new ArrayList<String>();
		ReflectiveRequest req = new ReflectiveRequest(request(calls));

		assertNull(req.getSessionAttribute("user"));
		assertNull(req.getSessionAttributes(Collections.singletonList("user")));
		// Each lookup asks once with false; a getSession() or getSession(true) call would show up
		// here.
		assertEquals("[getSession(false), getSession(false)]", calls.toString());
	}
}
