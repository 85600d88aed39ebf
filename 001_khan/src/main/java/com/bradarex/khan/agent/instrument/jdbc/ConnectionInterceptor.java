/*
 * Traces JDBC connection activity: statement preparation, close, commit, rollback and auto-commit
 * changes. The constructor matches java.sql.Connection and a list of driver-specific and
 * pool-specific connection classes. prepareStatement and prepareCall are matched only by the
 * listed descriptors; the other methods match any descriptor. On close, createTracer first lowers
 * the root tracer's connection count, which DataSourceInterceptor raises on getConnection. It then
 * returns a plain InvocationTracer for the four lifecycle methods, or a PrepareStatementTracer
 * carrying the SQL text for the prepare and allocate methods.
 */
package com.bradarex.khan.agent.instrument.jdbc;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.InvocationTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.db.PrepareStatementTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * Connection.prepareStatement, close 를 변환한다..
 *
 */
public class ConnectionInterceptor extends AbstractInterceptor {

	/**
	 * JVM descriptors of the six prepareStatement overloads, each taking the SQL as its first
	 * argument. For example, "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;" is
	 * prepareStatement(String, int, int). An overload absent from this list is not instrumented.
	 */
	private static final String[] prepareStatementSignatures = { "(Ljava/lang/String;)Ljava/sql/PreparedStatement;",
			"(Ljava/lang/String;I)Ljava/sql/PreparedStatement;",
			"(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;",
			"(Ljava/lang/String;II)Ljava/sql/PreparedStatement;",
			"(Ljava/lang/String;III)Ljava/sql/PreparedStatement;",
			"(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;"};

	/**
	 * Descriptors of the three prepareCall overloads. Each takes the SQL as its first String
	 * argument, which the else branch of createTracer relies on.
	 */
	private static final String[] prepareCallSignatures = { "(Ljava/lang/String;)Ljava/sql/CallableStatement;",
			"(Ljava/lang/String;II)Ljava/sql/CallableStatement;",
			"(Ljava/lang/String;III)Ljava/sql/CallableStatement;" };
	
    public ConnectionInterceptor() {
        super(ConnectionInterceptor.class.getName(),
				new AnyClassFinder(
						new InterfaceFinder("java/sql/Connection"),
						new InterfaceFinder("com/ibm/db2/jcc/DB2Connection"),
						new InterfaceFinder("com/mysql/jdbc/Connection"),
						new ClassNameFinder("com/mysql/jdbc/ConnectionImpl"),
						new ClassNameFinder("com/mysql/cj/jdbc/ConnectionImpl"),
						new ClassNameFinder("com/ibm/as400/access/AS400JDBCConnection"),
						new ClassNameFinder("oracle/jdbc/driver/OracleConnection"),
						new ClassNameFinder("oracle/jdbc/pool/OraclePooledConnection"),
						new ClassNameFinder("com/ibm/ws/rsadapter/jdbc/WSJdbcConnection"),
						new ClassNameFinder("oracle/jdbc/driver/T4CDriverExtension"),
						new ClassNameFinder("org/mariadb/jdbc/MYSQLConnection"),
						new ClassNameFinder("org/mariadb/jdbc/MariaDbConnection"),
						new ClassNameFinder("org/postgresql/jdbc/PgConnection"),
						new ClassNameFinder("org/postgresql/jdbc2/AbstractJdbc2Connection"),
						new ClassNameFinder("com/edb/jdbc/PgConnection"),
						new ClassNameFinder("com/edb/jdbc2/AbstractJdbc2Connection"),
						new ClassNameFinder("com/microsoft/sqlserver/jdbc/SQLServerConnection"),
						new ClassNameFinder("cubrid/jdbc/driver/CUBRIDConnection"),
						new ClassNameFinder("com/tmax/tibero/jdbc/driver/TbConnection"),
						new ClassNameFinder("weblogic/jdbc/wrapper/Connection"),
						new ClassNameFinder("weblogic/jdbc/wrapper/PoolConnection"),
						new ClassNameFinder("weblogic/jdbc/wrapper/JTAConnection"),
						new ClassNameFinder("weblogic/jdbc/wrapper/JTSConnection"),
						new ClassNameFinder("weblogic/jdbc/wrapper/PooledConnection"),
						new ClassNameFinder("weblogic/jdbc/sqlserverbase/ddah"),
						new ClassNameFinder("weblogic/jdbc/sqlserverbase/BaseConnection"),
						new ClassNameFinder("org/apache/commons/dbcp/PoolableConnection")
						),
				null,
				new AnyMethodFinder(
						new MethodFinder("prepareStatement", prepareStatementSignatures),
						new MethodFinder("allocatePreparedStatement", "/.*/"),
						new MethodFinder("allocateCallableStatement", "/.*/"),
						new MethodFinder("prepareCall", prepareCallSignatures),
						new MethodFinder("close", "/.*/"),
						new MethodFinder("commit", "/.*/"),
						new MethodFinder("rollback", "/.*/"),
						new MethodFinder("setAutoCommit", "/.*/")));
    }

    @Override
    public Tracer createTracer(TransactionStore transactionStore, String classShortName, String methodName, Object object, Object[] parameters) {
		// Every close decrements the count on the thread's root tracer before it is traced below.
		// With no root tracer, nothing is counted.
		if ("close".equals(methodName)) {
            if (TransactionStore.TRANSACTION_BOOK.get().rootTracer != null)
                TransactionStore.TRANSACTION_BOOK.get().rootTracer.decrementConnectionCount();
		}
    	
		// These lifecycle calls carry no SQL, so they get a generic InvocationTracer tagged
		// "JDBC".
		if ("close".equals(methodName) || "commit".equals(methodName) || "rollback".equals(methodName) || "setAutoCommit".equals(methodName)) {
			InvocationTracer tracer =  new InvocationTracer(transactionStore, classShortName, methodName, object, parameters);
			tracer.setComponentName("JDBC");
			return tracer;
		}
		
        String sql = null;
        // The allocate methods carry the SQL as their second argument, while prepareStatement and
        // prepareCall carry it first. The length checks leave sql null when that argument is
        // absent, for example an allocate call with a single argument.
        if ("allocatePreparedStatement".equals(methodName) || "allocateCallableStatement".equals(methodName)) {
            if (parameters.length > 1)
                sql = (String)parameters[1];
        } else {
            if (parameters.length > 0)
                sql = (String)parameters[0];
        }
        
        if(LOG.isDebugEnabled()){
        	LOG.debug("The SQL passed to the Connection PrepareStatement: " + sql);
        }

        // A null SQL, from a missing argument or a null passed by the caller, produces no tracer
        // at all.
        if (sql != null) {
        	return new PrepareStatementTracer(transactionStore, classShortName, methodName, object, sql);
        }

        return null;
    }

	@Override
	public String getComponentName() {
		return "JDBC";
	}


}
