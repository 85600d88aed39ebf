package com.bradarex.khan.agent.instrument.interceptor.servlet;

import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.servlet.BaseServletInterceptor;

/**
 * Servlet 3 asynchronous dispatch. When work handed to an AsyncContext calls dispatch(), the
 * container runs the request again on one of its own threads through its AsyncDispatcher (Tomcat's
 * ApplicationDispatcher); that call is traced as a web request.
 */
public class AsyncServletInterceptor extends BaseServletInterceptor {

	public AsyncServletInterceptor() {
		super(
				AsyncServletInterceptor.class.getName(),
				new InterfaceFinder("org/apache/catalina/AsyncDispatcher"),
				null,
				new MethodFinder("dispatch", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")
		);
	}
}
