/*
 * Registers JEUS servlet and JSP execute methods with the shared servlet interception in
 * BaseServletInterceptor, adding only the match rules and the component name.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.jeus;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.servlet.BaseServletInterceptor;

/**
 * Servlet interceptor for JEUS
 */
public class JeusJspExecuteInterceptor extends BaseServletInterceptor {

	public JeusJspExecuteInterceptor() {
		// Two execute descriptors are listed: one takes JEUS's own request and response
		// implementations and one takes the generic javax.servlet types. Any of the four wrapper
		// or servlet classes can match with either descriptor.
		super(
				JeusJspExecuteInterceptor.class.getName(),
				new AnyClassFinder(
						new ClassFinder[]{
								new ClassFinder("jeus/servlet/engine/ServletWrapper"),
								new ClassFinder("jeus/servlet/jsp/JspServletWrapper"),
								new ClassFinder("jeus/servlet/servlets/JspServlet"),
								new ClassFinder("jeus/servlet/servlets/ResourceServlet")
						}
						),
						null, 
						new AnyMethodFinder(new MethodFinder[]{
								new MethodFinder("execute", "(Ljeus/servlet/engine/HttpServletRequestImpl;Ljeus/servlet/engine/HttpServletResponseImpl;)V"),
								new MethodFinder("execute", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")
						}
				)
		);
	}

	@Override
	public String getComponentName() {
		return "JSP";
	}



}
