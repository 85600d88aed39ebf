/*
 * Matches the no-argument clearBatch on the JDBC Statement and PreparedStatement interfaces and on
 * two driver statement classes. createTracer creates no tracer and changes no state, so matched
 * calls go unrecorded here. StatementCloseInterceptor also matches clearBatch and removes the
 * batch queries of plain statements.
 */
package com.bradarex.khan.agent.instrument.jdbc;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * Statement.clearBatch Interceptor
 *
 */
public class StatementClearBatchInterceptor extends AbstractInterceptor {

    public StatementClearBatchInterceptor() {
		super(StatementClearBatchInterceptor.class.getName(),
				new AnyClassFinder(
						new InterfaceFinder("java/sql/Statement"),
						new InterfaceFinder("java/sql/PreparedStatement"),
						new ClassNameFinder("oracle/jdbc/driver/OracleStatement"),
						new ClassNameFinder("oracle/jdbc/driver/OraclePreparedStatement")),
				null,
				new AnyMethodFinder(
						new MethodFinder("clearBatch", "()V")));
        
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String classShortName, String methodName, Object object, Object[] parameterList) {
        if(methodName.equals("clearBatch")){
        }
        
		// Every path returns null, including clearBatch, the only method the constructor selects.
		return null;
    }


	@Override
	public String getComponentName() {
		return "JDBC";
	}

}
