package weblogic.servlet.jsp;

/**
 * 대역(stand-in): WebLogic 의 JSP 클래스 로더 관리자. 그 요청별 문맥(JspClientContext)은
 * JavelinxJSPStub.reportCompilationErrorIfNeccessary 의 인자 타입으로만 쓰인다.
 */
public class JspCLLManager {

	public static class JspClientContext {
	}
}
