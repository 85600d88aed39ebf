/*
 * Hooks Tomcat's ErrorReportValve.report and copies details of the reported Throwable onto the
 * current transaction's root tracer. The Throwable is argument 2 per the descriptor. Its message
 * and the stack of its root cause are recorded, but no status code is. A null Throwable or a
 * missing root tracer records nothing. Nothing is returned as a tracer.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.tomcat;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StackTraceUtils;

/**
 * Retrieve the status and error message information for a transaction
 */
public class TomcatErrorInterceptor extends AbstractInterceptor {

	public TomcatErrorInterceptor() {
		super(
				TomcatErrorInterceptor.class.getName(),
				new AnyClassFinder(
						new ClassFinder[]{new ClassFinder("org/apache/catalina/valves/ErrorReportValve")}
						),
						null, 
						new AnyMethodFinder(new MethodFinder[]{
								new MethodFinder("report", "(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;Ljava/lang/Throwable;)V")
						}
				)
		);
	}

	@Override
	public String getComponentName() {
		return "JSP";
	}

	/**
	 * Scrape the throwable object from the args array
	 */
	@Override
	public Tracer createTracer(TransactionStore store, String className, String methodName, Object invocationTarget, Object[] param) {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("[TomcatErrorInterceptor] ********************* Error " + methodName + "() called"); 
		}

		try { 
			Throwable throwable = (Throwable) param[2];
			if (throwable != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("[TomcatErrorInterceptor] ********************* message" + throwable.getMessage()); 
				}
				RootTracer tracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
				if (tracer != null) {
					// A null message leaves whatever message the tracer already holds, such as one
					// set earlier from a status hook.
					if (throwable.getMessage() != null) {
						tracer.setErrorMessage(throwable.getMessage());
					}
					// Message and stack can come from different throwables. For example, a
					// ServletException wrapping an SQLException records the wrapper's message with
					// the SQLException's frames.
					Throwable rootCause = StackTraceUtils.getRootCause(throwable);
					tracer.setErrorStack(rootCause.getStackTrace());
				}
			}
		} catch (Throwable t) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Tomcat" + "  : Unable to capture throwable", t); 
			}
		}

		return null;	
	}	

}
