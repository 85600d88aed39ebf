package weblogic.servlet.internal;

import javax.servlet.http.HttpServletResponse;

import com.bradarex.khan.stubs.appservers.StandInResponse;
import com.sun.net.httpserver.HttpExchange;

/**
 * 대역(stand-in): WebLogic 의 응답 객체 (WebAppServletContext.execute 의 둘째 인자). 진짜처럼 HttpServletResponse 를
 * 직접 구현한다 (에이전트는 그 인터페이스를 직접 구현한 클래스의 sendError/setStatus 를 엮는다).
 */
public class ServletResponseImpl extends StandInResponse implements HttpServletResponse {

	public ServletResponseImpl(HttpExchange exchange) {
		super(exchange);
	}

	@Override
	public void sendError(int status, String message) {
		super.sendError(status, message);
	}
}
