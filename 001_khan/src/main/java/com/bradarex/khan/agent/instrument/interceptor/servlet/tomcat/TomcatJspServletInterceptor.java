/*
 * Hooks Jasper's JspServletWrapper and JspServlet service methods, with any descriptor, so that
 * each call opens an HttpRequestTracer. A three-argument call with a missing request or response
 * gets no tracer.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.tomcat;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.servlet.BaseServletInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.servlet.HttpRequestTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * Servlet interceptor for TOMCAT
 */
public class TomcatJspServletInterceptor extends BaseServletInterceptor {

	public TomcatJspServletInterceptor() {
		super(
				TomcatJspServletInterceptor.class.getName(),
				new AnyClassFinder(
						new ClassFinder[]{
								new ClassFinder("org/apache/jasper/servlet/JspServletWrapper"),
								new ClassFinder("org/apache/jasper/servlet/JspServlet")
						}
						),
						null, 
						new AnyMethodFinder(new MethodFinder[]{
								new MethodFinder("service", "/.*/")
						}
				)
		);
	}

	/**
	 * Lets a subclass reuse this tracer logic with its own class and method matchers.
	 */
	public TomcatJspServletInterceptor(String className, ClassFinder classMatcher, MethodFinder excludeMethodMatcher, MethodFinder includeMethodMatcher) {
		super(className, classMatcher, excludeMethodMatcher, includeMethodMatcher);
	}

	@Override
	public Tracer createTracer(TransactionStore store, String className, String methodName, Object invocationTarget, Object[] args) {
		// skip the three-argument service call when request or response is missing
		if (args != null && args.length == 3 && (args[0] == null || args[1] == null)) {
			// For example, service(null, resp, x) yields no tracer, while two-argument calls and a
			// null args array always reach the tracer below.
			return null;
		}

		return new HttpRequestTracer(store, className, methodName, invocationTarget, args);

	}
	

}
