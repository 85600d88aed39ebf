/*
 * Intercepts WebLogic's JavelinxJSPStub.reportCompilationErrorIfNeccessary and answers every call
 * with a WebLogicCompileErrorTracer under component JSP.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.weblogic;

import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.servlet.weblogic.WebLogicCompileErrorTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class JavelinxJspInterceptor extends AbstractInterceptor{

	public JavelinxJspInterceptor() {
		// The class finder is passed bare rather than wrapped in AnyClassFinder. The descriptor
		// takes an ICPL, the nested JspCLLManager$JspClientContext, a RequestCallback, a String
		// and a Set, and returns void.
		super(JavelinxJspInterceptor.class.getName(),
            new ClassFinder("weblogic/servlet/jsp/JavelinxJSPStub"),
            null,
            new AnyMethodFinder(
                    new MethodFinder("reportCompilationErrorIfNeccessary", "(Lweblogic/jsp/compiler/ICPL;Lweblogic/servlet/jsp/JspCLLManager$JspClientContext;Lweblogic/servlet/internal/RequestCallback;Ljava/lang/String;Ljava/util/Set;)V")
            ));
	}

	public String getComponentName() {
		return "JSP";
	}
	@Override
	public Tracer createTracer(TransactionStore store, String className, String methodName, Object target, Object[] args) {
		// Neither target nor args reach the tracer; it receives only the store, the class and
		// method names and an empty string.
		return new WebLogicCompileErrorTracer(store, className, methodName, "");
	}

}
