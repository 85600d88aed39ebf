/*
 * Watches sendError and setStatus on servlet responses and copies the status code onto the current
 * root tracer. It can also stamp the transaction id into a response header. It never returns a
 * tracer, so its only effects are on the root tracer and the response.
 */
package com.bradarex.khan.agent.instrument.servlet;

import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.lang.reflect.Method;

public class HttpServletResponseInterceptor extends AbstractInterceptor {

	public HttpServletResponseInterceptor() {
		// Matches the HttpServletResponse interface plus a wrapper class and a container-specific
		// implementation class. The four method descriptors cover both sendError and setStatus,
		// each with and without a message.
		super(HttpServletResponseInterceptor.class.getName(),
		// Class Conditional
				new AnyClassFinder(
						new InterfaceFinder("javax/servlet/http/HttpServletResponse"), // default
						new ClassFinder("javax/servlet/http/HttpServletResponseWrapper"),
						new ClassFinder("jeus/servlet/engine/HttpServletResponseImpl")
				),
				
				// scope
				null,

				// method conditional
				new AnyMethodFinder(
						new MethodFinder("sendError", "(I)V"), 
						new MethodFinder("sendError", "(ILjava/lang/String;)V"), 
						new MethodFinder("setStatus", "(I)V"),
						new MethodFinder("setStatus", "(ILjava/lang/String;)V")
				)
		);
	}

	/**
	 * Every path returns null; the status is recorded on the root tracer instead.
	 */
	@Override
	public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object thiz, Object[] args) {
		// Responses outside a transaction that has a root tracer are ignored entirely.
		if (TransactionStore.TRANSACTION_BOOK.get().rootTracer == null) {
			return null;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("[HttpServletResponseInterceptor] HttpServletResponse " + methodName + "() called");
		}
		
		// If tid header is enabled, add it for reference
		if (AgentConfig.isTidHeaderEnabled()) {
			try {
				// This check uses the transactionStore argument's root tracer, while the other
				// checks use TRANSACTION_BOOK, so both must be non-null for the header to be
				// added.
				if (transactionStore.rootTracer != null) {
					Method setHeaderMethod;
					// getMethod also finds a setHeader inherited from a superclass.
					setHeaderMethod = thiz.getClass().getMethod("setHeader", String.class, String.class);
					// setAccessible lets a public setHeader declared on a non-public
					// implementation class be invoked without an access failure.
					setHeaderMethod.setAccessible(true);
					// The header "khan.tid" carries the transaction id, and any reflection failure
					// is swallowed so status recording still runs.
					setHeaderMethod.invoke(thiz, "khan.tid", transactionStore.rootTracer.getTransactionId());
				}
			} catch (Exception ignored) {}
		}

		// All four matched descriptors take an int first, so args[0] is always a boxed Integer.
		int responseCode = (Integer) args[0];
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("[HttpServletResponseInterceptor] *************************** HttpServletResponse/responseCode=" + responseCode);
		}
		
		String message = null;
		if (args.length == 2) {
			// The message from the two-argument forms is only logged, not stored.
			message = (String) args[1];
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("[HttpServletResponseInterceptor] *************************** HttpServletResponse/message=" + message);
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("[HttpServletResponseInterceptor] rootTracer=" + TransactionStore.TRANSACTION_BOOK.get().rootTracer);
		}

		if (TransactionStore.TRANSACTION_BOOK.get().rootTracer != null) {
			// For example, sendError(404, "Not Found") passes 404 to setStatus; each matched call
			// forwards its own code.
			TransactionStore.TRANSACTION_BOOK.get().rootTracer.setStatus(responseCode);
		}

		return null;
	}

	@Override
	public String getComponentName() {
		return "WEB";
	}		
}
