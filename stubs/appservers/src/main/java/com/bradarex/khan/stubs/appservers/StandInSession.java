/*
 * Proxy HttpSession with only an id and attributes; any other call throws, and a null value throws
 * instead of removing the attribute.
 */
package com.bradarex.khan.stubs.appservers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * 대역 서버들(WebLogic, JEUS)의 HTTP 세션: HttpSession 중 getId 와 속성 읽기/쓰기만 (그 밖은 UnsupportedOperationException).
 */
final class StandInSession implements InvocationHandler {

	private final String id;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	private StandInSession(String id) {
		this.id = id;
	}

	static HttpSession create(String id) {
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class }, new StandInSession(id));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "getId":
			return id;
		case "getAttribute":
			return attributes.get(args[0]);
		case "getAttributeNames":
			return Collections.enumeration(attributes.keySet());
		case "setAttribute":
			attributes.put((String) args[0], args[1]);
			return null;
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}
}
