package weblogic.servlet.internal;

/**
 * 대역(stand-in): WebLogic 의 에러 처리기. 애플리케이션 예외를 상태 500 과 그 메시지의 응답으로 바꾼다.
 */
public class ErrorManager {

	public void handleException(ServletRequestImpl request, ServletResponseImpl response, Throwable t) {
		response.sendError(500, t.getMessage());
	}
}
