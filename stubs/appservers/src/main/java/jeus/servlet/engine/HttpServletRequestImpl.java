package jeus.servlet.engine;

import com.bradarex.khan.stubs.appservers.StandInRequest;
import com.bradarex.khan.stubs.appservers.StandInServer;
import com.sun.net.httpserver.HttpExchange;

/**
 * 대역(stand-in): JEUS 의 요청 객체 (ServletWrapper.execute 의 첫 인자).
 */
public class HttpServletRequestImpl extends StandInRequest {

	public HttpServletRequestImpl(HttpExchange exchange, StandInServer server) {
		super(exchange, server);
	}
}
