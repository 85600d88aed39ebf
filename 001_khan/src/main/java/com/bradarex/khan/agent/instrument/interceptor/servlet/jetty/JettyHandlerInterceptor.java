/*
 * Hooks Jetty ServletHandler.doHandle so that the shared servlet interception in
 * BaseServletInterceptor applies to it, and opens an HttpRequestTracer for each intercepted call.
 * Before creating the tracer, createTracer checks the intercepted method name. When it is doError,
 * it copies a status from argument 2 and a message from argument 3 onto the transaction's root
 * tracer. Recording errors are swallowed so that tracer creation always goes ahead.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.jetty;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.servlet.BaseServletInterceptor;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.servlet.HttpRequestTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * Servlet interceptor for Jetty
 */
public class JettyHandlerInterceptor extends BaseServletInterceptor {

	public JettyHandlerInterceptor() {
		// The third argument is the exclude-method matcher, left null; the include matcher names
		// doHandle by its full descriptor.
		super(
				JettyHandlerInterceptor.class.getName(),
				new AnyClassFinder(
						new ClassFinder[]{new ClassFinder("org/eclipse/jetty/servlet/ServletHandler")}
						),
						null, 
						new AnyMethodFinder(new MethodFinder[]{
								new MethodFinder("doHandle", "(Ljava/lang/String;Lorg/eclipse/jetty/server/Request;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V")
						}
				)
		);
	}

	@Override
	public String getComponentName() {
		return "JSP";
	}

	/**
	 * Record the status and error message when the intercepted method is doError
	 */
	@Override
	public Tracer createTracer(TransactionStore store, String className, String methodName, Object invocationTarget, Object[] param) {
		

		if (LOG.isDebugEnabled()) {
			LOG.debug("[JettyHandlerInterceptor] ********************* Error " + methodName + "() called"); 
		}

		try { 
			// Only a method named doError records status and message; every other name goes
			// straight to the request tracer.
			if (methodName.equals("doError")) {
				RootTracer tracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
				if (tracer != null) {
					tracer.setStatus((Integer) param[2]);
					// Unlike the ErrorHandler hook, a null message is stored as is, with no
					// default built from the code.
					tracer.setErrorMessage((String) param[3]);
				}
			}
		} catch (Throwable t) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JettyHandlerInterceptor" + "  : Unable to capture throwable", t); 
			}
		}

		// Returned for every call, doError included, and built from the same target and arguments.
		return new HttpRequestTracer(store, className, methodName, invocationTarget, param);

	}
	

}
