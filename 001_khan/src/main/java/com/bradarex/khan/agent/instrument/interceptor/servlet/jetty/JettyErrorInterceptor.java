/*
 * Hooks Jetty's ErrorHandler.writeErrorPage and copies the HTTP status code and error message from
 * its arguments onto the current transaction's root tracer. The descriptor fixes the argument
 * order (request, writer, int code, message, boolean), so createTracer reads the code from index 2
 * and the message from index 3. It records data only and returns null rather than a tracer.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.jetty;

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
public class JettyErrorInterceptor extends AbstractInterceptor {

	public JettyErrorInterceptor() {
		super(
				JettyErrorInterceptor.class.getName(),
				new AnyClassFinder(
						new ClassFinder[]{new ClassFinder("org/eclipse/jetty/server/handler/ErrorHandler")}
						),
						null, 
						new AnyMethodFinder(new MethodFinder[]{
								new MethodFinder("writeErrorPage", "(Ljavax/servlet/http/HttpServletRequest;Ljava/io/Writer;ILjava/lang/String;Z)V")
						}
				)
		);
	}

	@Override
	public String getComponentName() {
		return "JSP";
	}

	@Override
	public Tracer createTracer(TransactionStore store, String className, String methodName, Object invocationTarget, Object[] param) {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("[JettyErrorInterceptor] ********************* Error " + methodName + "() called"); 
		}


		try { 
			// With no root tracer open for the transaction, the status and message are dropped.
			RootTracer tracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
			if (tracer != null) {
				String message = (String) param[3];
				// A null message is recorded as the status, e.g. "404 Error".
				if (message == null) message = param[2] + " Error";
				// The int code arrives in the Object array and is cast as Integer; a wrong type or
				// short array throws into the catch below.
				tracer.setStatus((Integer) param[2]);
				tracer.setErrorMessage(message);
			}
		} catch (Throwable t) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JettyErrorInterceptor" + "  : Unable to capture throwable", t); 
			}
		}

		return null;	
	}	

}
