package weblogic.jsp.compiler;

import java.util.LinkedHashSet;
import java.util.Set;

import com.bradarex.khan.stubs.appservers.StandInJsp;

/**
 * 대역(stand-in): WebLogic 의 JSP 컴파일러. compile 은 실패를 던지지 않고 오류 목록으로 돌려준다
 * (JavelinxJSPStub.reportCompilationErrorIfNeccessary 가 그 목록을 보고한다).
 */
public class ICPL {

	public final StandInJsp jsp;

	public ICPL(String source) {
		this.jsp = new StandInJsp(source);
	}

	public Set<String> compile() {
		Set<String> errors = new LinkedHashSet<>();
		try {
			jsp.compile();
		} catch (Exception e) {
			errors.add(e.getMessage());
		}
		return errors;
	}
}
