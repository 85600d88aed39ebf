/*
 * Marks WebLogic's WebAppServletContext.execute, which takes the internal request and response
 * implementations, as a JSP-component servlet entry point.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.weblogic;

import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.servlet.BaseServletInterceptor;

public class WebAppExecuteInterceptor extends BaseServletInterceptor{

	public WebAppExecuteInterceptor() {
		// There is no createTracer override here, so the tracer comes from BaseServletInterceptor;
		// the method finder is passed without an AnyMethodFinder wrapper.
		super(WebAppExecuteInterceptor.class.getName(),

				new ClassFinder("weblogic/servlet/internal/WebAppServletContext"),

				null,

				new MethodFinder("execute", "(Lweblogic/servlet/internal/ServletRequestImpl;Lweblogic/servlet/internal/ServletResponseImpl;)V"));
	}

	@Override
	public String getComponentName() {
		return "JSP";
	}

}
