/*
 * Builds a SessionIdTracer from the session object on every HttpSession.getId() call and tags it
 * as component "POJO".
 */
package com.bradarex.khan.agent.instrument.servlet;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.servlet.SessionIdTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class HttpSessionInterceptor extends AbstractInterceptor {

	public HttpSessionInterceptor() {
		// Matches any HttpSession implementation, and only the no-argument getId returning String.
		super(HttpSessionInterceptor.class.getName(),
		// Class Conditional
				new AnyClassFinder(
						new InterfaceFinder("javax/servlet/http/HttpSession")
				),
				
				// scope
				null,
				
				// method conditional
				new AnyMethodFinder(
						new MethodFinder("getId", "()Ljava/lang/String;")
				)
		);
	}
	
	@Override
	public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object thiz, Object[] args) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(">>>>>>>> The SessionInterceptor/thiz=");
		}

		// The call arguments are not passed on; the tracer gets only the class name, method name
		// and session object.
		return new SessionIdTracer(transactionStore, className, methodName, thiz);
	}

	@Override
	public String getComponentName() {
		return "POJO";
	}
}
