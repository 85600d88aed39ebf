/*
 * Hooks Resin's HttpServletResponseImpl.sendError(int, String) and copies the status code and
 * message onto the current transaction's root tracer. Argument 0 is the code and argument 1 the
 * message, following the descriptor. When the message is null, a default is built from the code.
 * Nothing is returned as a tracer, and capture failures are only logged at debug level.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.resin;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * Retrieve the status and error message information for a transaction
 */
public class ResinErrorInterceptor extends AbstractInterceptor {

	public ResinErrorInterceptor() {
		super(
				ResinErrorInterceptor.class.getName(),
				new AnyClassFinder(
						new ClassFinder[]{new ClassFinder("com/caucho/server/http/HttpServletResponseImpl")}
						),
						null, 
						new AnyMethodFinder(new MethodFinder[]{
								new MethodFinder("sendError", "(ILjava/lang/String;)V")
						}
				)
		);
	}

	@Override
	public String getComponentName() {
		return "JSP";
	}


	@Override
	public Tracer createTracer(TransactionStore store, String className, String methodName, Object invocationTarget, Object[] args) {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("[ResinErrorInterceptor] ********************* Error " + methodName + "() called"); 
		}


		try { 
			// A transaction with no root tracer records nothing, and the call continues untouched.
			RootTracer tracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
			if (tracer != null) {
				String message = (String) args[1];
				// The default names the status. For example, sendError(404, null) records status
				// 404 with the message "404 Error".
				if (message == null) {
					message = args[0] + " Error";
				}
				// The boxed int is cast to Integer; a cast failure lands in the catch below with
				// nothing recorded, because the status is set before the message.
				tracer.setStatus((Integer) args[0]);
				tracer.setErrorMessage(message);
			}
		} catch (Throwable t) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("ResinErrorInterceptor" + "  : Unable to capture throwable", t); 
			}
		}

		// Returns null on every path, since this hook only annotates the existing root tracer.
		return null;	
	}	

}
