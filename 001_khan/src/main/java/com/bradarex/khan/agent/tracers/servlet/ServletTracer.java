/*
 * Servlet-level tracer whose constructor performs the same one-time copy of counters, headers,
 * cookies or session data and parameters onto the root tracer as HttpRequestTracer does. The
 * request objects are used only inside the constructor.
 */
package com.bradarex.khan.agent.tracers.servlet;

import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.ExtendedTracer;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class ServletTracer extends DefaultTracer implements ExtendedTracer {
	
	protected Object[] args;
	
	protected Long elapsedTime;
	
	/**
	 * Tracer for Servlet
	 * @param transactionStore
	 * @param className
	 * @param methodName
	 * @param invocationTarget
	 * @param args
	 */
	public ServletTracer(TransactionStore transactionStore, String className, String methodName, Object invocationTarget, Object[] args) {		
		// The base receives null for target and args, so it does not keep the request objects.
		super(transactionStore, className, methodName, null, null);	
		
		try {
			RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
			
			// The ended flag limits the copy to once per root tracer; if args has fewer than two
			// elements the indexing throws and the error is logged.
			if (rootTracer != null && !rootTracer.isEnded()) {														
				ServletWraper.counter(args[0], args[1], transactionStore);						
				ServletWraper.addHeaderOrCookieOrSession(args[0], rootTracer);					
				ServletWraper.addParamToUrl(args[0], rootTracer);							
				rootTracer.setEnded(true);
			}
		} catch (Throwable e) {
			LOG.error("can't set user counter", e);
		}
	}

}
