package weblogic.servlet.internal;

import com.bradarex.khan.stubs.appservers.StandInRequest;
import com.bradarex.khan.stubs.appservers.StandInServer;
import com.sun.net.httpserver.HttpExchange;

/**
 * 대역(stand-in): WebLogic 의 요청 객체 (WebAppServletContext.execute 의 첫 인자).
 */
public class ServletRequestImpl extends StandInRequest {

	public ServletRequestImpl(HttpExchange exchange, StandInServer server) {
		super(exchange, server);
	}
}
