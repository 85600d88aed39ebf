package weblogic.servlet.jsp;

import java.util.Set;

import weblogic.jsp.compiler.ICPL;
import weblogic.servlet.internal.RequestCallback;

/**
 * 대역(stand-in): WebLogic 의 JSP 한 장 (JSP 서블릿 스텁). compile 이 ICPL 로 컴파일하고, 오류가 있으면
 * reportCompilationErrorIfNeccessary 가 그 오류로 예외를 던진다.
 */
public class JavelinxJSPStub {

	private final String uri;

	public JavelinxJSPStub(String uri) {
		this.uri = uri;
	}

	public ICPL compile(String source) {
		ICPL compiler = new ICPL(source);
		reportCompilationErrorIfNeccessary(compiler, new JspCLLManager.JspClientContext(), null, uri, compiler.compile());
		return compiler;
	}

	public void reportCompilationErrorIfNeccessary(ICPL compiler, JspCLLManager.JspClientContext context, RequestCallback callback, String uri, Set errors) {
		if (!errors.isEmpty()) {
			throw new IllegalStateException(uri + " did not compile: " + String.join("\n", (Set<String>) errors));
		}
	}
}
