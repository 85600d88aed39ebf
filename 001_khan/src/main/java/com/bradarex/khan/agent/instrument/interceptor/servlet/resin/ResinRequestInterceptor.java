/*
 * Hooks Resin HttpRequest.handleRequest, with any descriptor, into the shared servlet interception
 * and tags it with component "WEB" instead of the "JSP" used by the other hooks.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.resin;

import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.servlet.BaseServletInterceptor;

/**
 * Servlet interceptor for Resin Servlets
 */
public class ResinRequestInterceptor extends BaseServletInterceptor {

	public ResinRequestInterceptor() {
		super(
				ResinRequestInterceptor.class.getName(),
				new ClassFinder("com/caucho/server/http/HttpRequest"),
				null, 
				new MethodFinder("handleRequest", "/.*/")
		);
	}

	@Override
	public String getComponentName() {
		return "WEB";
	}



}
