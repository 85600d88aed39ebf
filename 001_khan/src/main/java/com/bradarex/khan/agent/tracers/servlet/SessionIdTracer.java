/*
 * Captures the value returned by a traced session-id call and logs it with the current transaction
 * id.
 */
package com.bradarex.khan.agent.tracers.servlet;

import com.bradarex.khan.agent.tracers.ExtendedTracer;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class SessionIdTracer extends DefaultTracer implements ExtendedTracer {
	
	protected String sessionId;
	
	/**
	 * Get Session Id
	 * @param transactionStore
	 * @param className
	 * @param methodName
	 * @param invocationTarget
	 */
	public SessionIdTracer(TransactionStore transactionStore, String className, String methodName, Object invocationTarget) {		
		super(transactionStore, className, methodName, null, null);
		
	}
	
	/**
	 * Get Session Id
	 */
	@Override
	public void quit(int opcode, Object obj) {
		super.quit(opcode, obj);
		
		// The return value is cast to String after the base quit, so a non-String return throws
		// ClassCastException; a null return leaves sessionId null.
		sessionId = (String) obj;
		
		if(LOG.isDebugEnabled()) LOG.debug("[SessionIdTracer] TRANSACTION_ID=" + transactionStore.TRANSACTION_ID);
		if(LOG.isDebugEnabled()) LOG.debug("[SessionIdTracer] >>>>> SessionTracer/id="+sessionId);
	}

}
