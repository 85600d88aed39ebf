package jeus.servlet.engine;

import java.io.IOException;

import javax.servlet.ServletException;

import com.bradarex.khan.stubs.appservers.StandInServer;

/**
 * 대역(stand-in): JEUS 웹 엔진이 서블릿 하나를 감싸 요청을 넘기는 입구. 애플리케이션 예외는 execute 밖으로 나간다.
 */
public class ServletWrapper {

	private final StandInServer server;

	public ServletWrapper(StandInServer server) {
		this.server = server;
	}

	public void execute(HttpServletRequestImpl request, HttpServletResponseImpl response) throws ServletException, IOException {
		server.application.service(request, response);
	}
}
