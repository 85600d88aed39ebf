package com.bradarex.khan.agent.instrument.jdbc;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.db.QueryHolder;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Statement.close Interceptor
 *
 */
public class StatementCloseInterceptor extends AbstractInterceptor {

    /**
     * Both clearBatch and close reach this interceptor. Clearing a batch drops the batch queries of
     * a plain statement; only close drops the query of a prepared statement, which stays in use.
     */
    public StatementCloseInterceptor() {
		super(StatementCloseInterceptor.class.getName(),
				new AnyClassFinder(
						new InterfaceFinder("java/sql/Statement"),
						new InterfaceFinder("java/sql/PreparedStatement"),
						new InterfaceFinder("com/ibm/db2/jcc/DB2Statement"),
						new InterfaceFinder("com/ibm/db2/jcc/DB2PreparedStatement"),
						new ClassNameFinder("oracle/jdbc/driver/OracleStatement"),
						new ClassNameFinder("oracle/jdbc/driver/OraclePreparedStatement")),
				null,
				new AnyMethodFinder(
						new MethodFinder("clearBatch", "()V"), new MethodFinder("close", "()V")));
        
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String classShortName, String methodName, Object object, Object[] parameterList) {
        // Prepared statements are dropped on close through the static QueryHolder call, keyed by
        // the statement object. Plain statements keep their batch queries in the holder of the current
        // transaction.
        if(object instanceof PreparedStatement){
        	if("close".equals(methodName)){
        		QueryHolder.removePrepared(object);
        	}
        } else {
	        TransactionStore transactionInfo = TransactionStore.TRANSACTION_BOOK.get();
	        // Batch queries are only cleaned up inside a traced transaction; without a root tracer
	        // the holder is not touched.
	        if (transactionInfo.rootTracer != null) {
	        	QueryHolder queryHolder = transactionInfo.getQueryHolder();
	        	// The cast relies on every matched non-prepared class implementing
	        	// java.sql.Statement.
	        	queryHolder.removeBatchQueries((Statement) object);
	        }            	
        }
        
		// No tracer is returned, so close and clearBatch are not timed.
		return null;
    }


	@Override
	public String getComponentName() {
		return "JDBC";
	}

}
