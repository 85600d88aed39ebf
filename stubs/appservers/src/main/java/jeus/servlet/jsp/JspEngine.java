package jeus.servlet.jsp;

import java.io.IOException;

import com.bradarex.khan.stubs.appservers.StandInJsp;

/**
 * 대역(stand-in): JEUS 의 JSP 엔진. compile 이 JSP 한 장을 컴파일한다 (실패는 예외로 compile 밖으로 나간다).
 */
public class JspEngine {

	private final StandInJsp jsp;

	public JspEngine(String source) {
		this.jsp = new StandInJsp(source);
	}

	public void compile() throws IOException {
		jsp.compile();
	}

	public String render() {
		return jsp.render();
	}
}
