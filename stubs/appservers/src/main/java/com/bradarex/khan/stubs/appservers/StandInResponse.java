package com.bradarex.khan.stubs.appservers;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import com.sun.net.httpserver.HttpExchange;

/**
 * 대역 서버들(WebLogic, JEUS)의 응답 객체 바탕: HttpServletResponse 중 애플리케이션과 에이전트가 부르는 메소드만, 상태와
 * 본문을 모았다가 finish 에서 JDK HttpServer 로 보낸다 (그 밖은 UnsupportedOperationException).
 */
public class StandInResponse extends HttpServletResponseWrapper {

	private final HttpExchange exchange;
	private int status = 200;
	private final StringWriter body = new StringWriter();

	protected StandInResponse(HttpExchange exchange) {
		super((HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> { throw new UnsupportedOperationException(method.getName()); }));
		this.exchange = exchange;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public void sendError(int status, String message) {
		// Unlike the Servlet API, this does not commit the response: the message becomes the body,
		// and later writes are appended to it.
		this.status = status;
		body.write(message);
	}

	@Override
	public void setHeader(String name, String value) {
		exchange.getResponseHeaders().set(name, value);
	}

	@Override
	public PrintWriter getWriter() {
		return new PrintWriter(body, true);
	}

	public void finish() throws IOException {
		StandInServer.respond(exchange, status, body.toString());
	}
}
