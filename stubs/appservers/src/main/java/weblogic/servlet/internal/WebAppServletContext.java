package weblogic.servlet.internal;

import com.bradarex.khan.stubs.appservers.StandInServer;

/**
 * 대역(stand-in): WebLogic 웹 애플리케이션의 요청 입구. execute 가 애플리케이션을 부르고, 빠져나온 예외는
 * ErrorManager 가 에러 응답으로 바꾼다 (예외는 execute 밖으로 나가지 않는다).
 */
public class WebAppServletContext {

	private final StandInServer server;
	private final ErrorManager errorManager = new ErrorManager();

	public WebAppServletContext(StandInServer server) {
		this.server = server;
	}

	public void execute(ServletRequestImpl request, ServletResponseImpl response) {
		try {
			server.application.service(request, response);
		} catch (Throwable t) {
			errorManager.handleException(request, response, t);
		}
	}
}
