/*
 * Traces connection acquisition from DataSource and PooledConnection implementations and a few
 * pool classes, matching getConnection with any descriptor. Each counted call raises the root
 * tracer's connection count, which ConnectionInterceptor lowers on close, and returns a
 * NextCloseTracer. A nested getConnection is detected through the thread's last open tracer. It
 * produces neither a tracer nor a count, so one acquisition is recorded once.
 */
package com.bradarex.khan.agent.instrument.jdbc;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.db.NextCloseTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * {@link com.bradarex.khan.agent.tracers.db.NextCloseTracer} 이용하여 {@link Connection} 을 획득한다.
 */
public class DataSourceInterceptor extends AbstractInterceptor {

    public DataSourceInterceptor() {
		super(DataSourceInterceptor.class.getName(),
				new AnyClassFinder(
						new InterfaceFinder("javax/sql/DataSource"),
						new InterfaceFinder("javax/sql/PooledConnection"),
						new ClassNameFinder("weblogic/jdbc/wrapper/PooledConnection"),
						new ClassNameFinder("weblogic/jdbc/common/internal/RmiDataSource"),
						new ClassNameFinder("org/apache/tomcat/jdbc/pool/ConnectionPool")),
				null,
				new AnyMethodFinder(
						new MethodFinder("getConnection", "/.*/")));
	        
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String classShortName, String methodName, Object object, Object[] parameterList) {
    	
    	if(methodName.equals("getConnection")){
            // Prevent a user called DataSource.getConnection() calling another DataSource.getConnection(username, password) api.
            // so will add only one tracer record.
    		if(getLastOpenMethodName().endsWith("getConnection")){
    			// For example, getConnection() delegating to getConnection(user, password) on the
    			// same thread: the outer call's tracer is still the last open one, so the inner
    			// call stops here.
    			return null;
    		}
			
            // The count is only raised when a root tracer exists. With no root tracer, a
            // NextCloseTracer is still returned below.
            if (TransactionStore.TRANSACTION_BOOK.get().rootTracer != null)
                TransactionStore.TRANSACTION_BOOK.get().rootTracer.incrementConnectionCount();    		
    	}
    	
        // The constructor matches only getConnection, so every call that passes the nesting check
        // reaches this line.
        return new NextCloseTracer(transactionStore, classShortName, methodName, object, parameterList, -1, -1L);
    }

    /**
     * Gives the method name of the thread's last open tracer, or an empty string when none is
     * open, which makes the endsWith check above false.
     */
    public String getLastOpenMethodName(){
        Tracer lastTracer = TransactionStore.TRANSACTION_BOOK.get().lastOpenTracer;
        if(lastTracer == null){
        	return "";
        }
        
        return lastTracer.getMethodName();
    }
    
	@Override
	public String getName() {
		return DataSourceInterceptor.class.getName();
	}

	@Override
	public String getComponentName() {
		return "JDBC";
	}

}
