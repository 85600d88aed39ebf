package com.bradarex.khan.stubs.appservers;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import com.sun.net.httpserver.HttpExchange;

/**
 * 대역 서버들(WebLogic, JEUS)의 요청 객체 바탕: 진짜 서버의 요청처럼 HttpServletRequest 를 구현하고 (에이전트의 reflect
 * 읽개가 그 인터페이스로 메소드를 찾는다), HttpRequestTracer 와 ServletWraper 가 부르는 메소드만 JDK HttpServer 가 받은
 * 요청에서 답한다 (그 밖은 UnsupportedOperationException). 세션은 처음 부를 때 만든다.
 */
public class StandInRequest extends HttpServletRequestWrapper {

	private final HttpExchange exchange;
	private final StandInServer server;
	private HttpSession session;

	protected StandInRequest(HttpExchange exchange, StandInServer server) {
		super((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> { throw new UnsupportedOperationException(method.getName()); }));
		this.exchange = exchange;
		this.server = server;
	}

	@Override
	public String getRequestURI() {
		return exchange.getRequestURI().getRawPath();
	}

	@Override
	public String getContextPath() {
		return "";
	}

	@Override
	public String getMethod() {
		return exchange.getRequestMethod();
	}

	@Override
	public String getQueryString() {
		return exchange.getRequestURI().getRawQuery();
	}

	@Override
	public String getHeader(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	@Override
	public String getRemoteAddr() {
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	@Override
	public Cookie[] getCookies() {
		// Always null here, even when the request carried a Cookie header.
		return null;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> parameters = new LinkedHashMap<>();
		if (getQueryString() != null) {
			for (String pair : getQueryString().split("&")) {
				// Names and values are not URL-decoded, and a repeated name keeps only its last
				// value, unlike the Servlet API.
				parameters.put(pair.split("=")[0], new String[] { pair.contains("=") ? pair.substring(pair.indexOf('=') + 1) : "" });
			}
		}
		return parameters;
	}

	@Override
	public String getParameter(String name) {
		String[] values = getParameterMap().get(name);
		return values == null ? null : values[0];
	}

	@Override
	public HttpSession getSession() {
		return getSession(true);
	}

	@Override
	public HttpSession getSession(boolean create) {
		if (session == null && create) {
			session = StandInSession.create(Integer.toHexString(server.sessionsCreated.get() + 1));
		}
		return session;
	}
}
