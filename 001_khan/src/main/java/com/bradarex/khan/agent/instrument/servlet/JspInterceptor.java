/*
 * Reuses ServletInterceptor's createTracer, which fills the client address and returns an
 * HttpRequestTracer, but targets JSP pages and JSP-serving servlets and tags them as component
 * "JSP".
 */
package com.bradarex.khan.agent.instrument.servlet;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;

public class JspInterceptor extends ServletInterceptor {

	public JspInterceptor() {
		// The class finders cover the JSP page interfaces and several containers' JSP base
		// classes. The method finders list each container's page entry point, and every one takes
		// the request first, so the inherited createTracer can still wrap args[0] as the request.
		super(JspInterceptor.class.getName(),
		// Class Conditional
				new AnyClassFinder(
						// JSP
						new InterfaceFinder("javax/servlet/jsp/JspPage"), 
						new InterfaceFinder(	"javax/servlet/jsp/HttpJspPage"), 
						new InterfaceFinder("javax/servlet/http/HttpServlet"),

						// Jsp Servlet
						new ClassFinder("org/apache/jasper/servlet/JspServlet"), 
						new ClassFinder("org/apache/jasper/runtime/HttpJspBase"), 
						new ClassFinder("weblogic/servlet/JSPServlet"), 
						new ClassFinder("weblogic/servlet/jsp/JspBase"), 
						new ClassFinder("com/caucho/jsp/Page")
				),
				
				// scope
				null,
				
				// method conditional
				new AnyMethodFinder(
						new MethodFinder("_jspService",	"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"), 						
						new MethodFinder("service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"), 	// weblogic
						new MethodFinder("pageservice",	"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V") 	// resin
				)
		);
	}
	
	@Override
	public String getComponentName() {
		// This override is the only behavior JspInterceptor changes from ServletInterceptor.
		return "JSP";
	}	
}
