package jeus.servlet.engine;

import com.bradarex.khan.stubs.appservers.StandInResponse;
import com.sun.net.httpserver.HttpExchange;

/**
 * 대역(stand-in): JEUS 의 응답 객체 (ServletWrapper.execute 의 둘째 인자). 에이전트는 이 클래스 이름으로 setStatus/sendError 를 엮는다.
 */
public class HttpServletResponseImpl extends StandInResponse {

	public HttpServletResponseImpl(HttpExchange exchange) {
		super(exchange);
	}

	@Override
	public void setStatus(int status) {
		super.setStatus(status);
	}

	@Override
	public void sendError(int status, String message) {
		super.sendError(status, message);
	}
}
