/*
 * Intercepts JDBC statement calls and sorts them by method name. Parameter setters record their
 * index and value in `QueryHolder` against the statement. `clearParameters` drops those values.
 * `addBatch` queues its SQL on the thread's query holder. Every other matched call, such as
 * `execute`, `executeUpdate`, `executeQuery` or `executeBatch`, gets a `StatementTracer`. Nothing
 * is recorded unless SQL capture is enabled and the current thread's transaction has a root
 * tracer.
 */
package com.bradarex.khan.agent.instrument.jdbc;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.db.QueryHolder;
import com.bradarex.khan.agent.tracers.db.StatementTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.sql.Statement;

public class StatementInterceptor extends AbstractInterceptor {

	/**
	 * The default method finder admits only `execute`, `executeUpdate`, `executeQuery`, `addBatch`
	 * and `executeBatch`. The setter and `clearParameters` branches in `createTracer` act only
	 * when an instance is built with a finder that admits those names.
	 */
	public StatementInterceptor() {
		this(StatementInterceptor.class.getName(),
				new AnyClassFinder(
						new InterfaceFinder("java/sql/Statement"),
						new InterfaceFinder("com/ibm/db2/jcc/DB2Statement"),
						new InterfaceFinder("com/mysql/jdbc/Statement"),
						new ClassNameFinder("com/ibm/as400/access/AS400JDBCStatement"),
						new ClassNameFinder("oracle/jdbc/driver/OracleStatement"),
						new ClassNameFinder("com/microsoft/sqlserver/jdbc/SQLServerStatement"),
						new ClassNameFinder("org/mariadb/jdbc/MariaDbStatement"),
						new ClassNameFinder("org/mariadb/jdbc/MySQLStatement"),
						new ClassNameFinder("com/mysql/jdbc/PreparedStatement"),
						new ClassNameFinder("org/postgresql/jdbc/PgStatement"),
						new ClassNameFinder("org/postgresql/jdbc2/AbstractJdbc2Statement"),
						new ClassNameFinder("com/edb/jdbc/PgStatement"),
						new ClassNameFinder("com/edb/jdbc2/AbstractJdbc2Statement"),						
						new ClassNameFinder("org/apache/derby/client/am/Statement"),
						new ClassNameFinder("jdbc/FakeStatement"),				
						new ClassNameFinder("net/sourceforge/jtds/jdbc/JtdsStatement"),				
						new ClassNameFinder("com/tmax/tibero/jdbc/TbStatement"),				
						new ClassNameFinder("com/tmax/tibero/jdbc/driver/TbStatement"),
						new ClassNameFinder("org/hsqldb/jdbc/JDBCStatement"),
						new ClassNameFinder("weblogic/jdbc/wrapper/Statement"),				
						new ClassNameFinder("weblogic/jdbc/sqlserverbase/ddde"),				
						new ClassNameFinder("weblogic/jdbc/sqlserverbase/ddel"),
						new ClassNameFinder("cubrid/jdbc/driver/CUBRIDStatement")
					),
				null,
				new AnyMethodFinder(                        
						new MethodFinder("execute", executeSignatures),
						new MethodFinder("executeUpdate", executeUpdateSignatures),
						new MethodFinder("executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;"),
						new MethodFinder("addBatch", "(Ljava/lang/String;)V"),
						new MethodFinder("executeBatch", "()[I")
						)
			);
	}

	public StatementInterceptor(String displayName, ClassFinder classFinder,
			MethodFinder excludeMethodFinder,
			MethodFinder includeMethodFinder) {
		super(displayName, classFinder, excludeMethodFinder, includeMethodFinder);
	}

	/**
	 * Descriptors for the four `execute(String…)` overloads returning boolean: the SQL alone, then
	 * with an int, an int array or a String array. The static arrays are initialised before any
	 * constructor runs.
	 */
	private static final String[] executeSignatures = {
		"(Ljava/lang/String;)Z",
		"(Ljava/lang/String;I)Z",
		"(Ljava/lang/String;[I)Z",
		"(Ljava/lang/String;[Ljava/lang/String;)Z",    
	};

	private static final String[] executeUpdateSignatures = {
		"(Ljava/lang/String;)I",
		"(Ljava/lang/String;I)I",
		"(Ljava/lang/String;[I)I",
		"(Ljava/lang/String;[Ljava/lang/String;)I",
	};

	/**
	 * Branch order matters because several names share the `set` prefix: exact exclusions first,
	 * then `setParameter*`, then all other `set*`.
	 */
	@Override
	public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object target, final Object[] args) {

		// These two start with `set` and would otherwise fall into the parameter-recording branch.
		// They return before the capture check.
		if("setInternal".equals(methodName)) {
			return null;
		} else if("setNullCritical".equals(methodName)) {
			return null;
		}
		
		if(LOG.isDebugEnabled()) {
			LOG.debug("statement." + methodName + "() called");
		}

		KhanAgent agent = KhanAgent.getInstance();
		if(agent.agentConfig.sqlCaptureEnabled) {
			TransactionStore transaction = TransactionStore.TRANSACTION_BOOK.get();
			if (transaction.rootTracer != null) {
				if(methodName.equals("clearParameters")) {
					transaction.getQueryHolder();
					QueryHolder.clearParams(target);
					return null;
				} else if(methodName.startsWith("setParameter")) {
				    return null;
				} else if(methodName.startsWith("set")) { // preparedStatement.setXXX(index, value);
					try {
						transaction.getQueryHolder();
						
						String query = QueryHolder.getPreparedQuery((Statement)target);
						// Only two-argument setters are recorded. For `setNull(3, Types.VARCHAR)`
						// the second argument is a type code, so the value is forced to null and
						// index 3 is recorded as null.
						if(args.length == 2) {
							Object value = args[1];
							
							if("setNull".equals(methodName)) {
								value = null;
							}

							//index from 1, value
							if(args[0] instanceof Integer) {
								// Integer, Short and Long indexes are narrowed to int. Any other
								// index type goes through `toString` and `parseInt`, so "2"
								// becomes 2. A non-numeric index or a target that is not a
								// `Statement` throws, and the catch below only logs it.
								QueryHolder.recordParam(methodName, target, query, (Integer)args[0], value);
							} else if(args[0] instanceof Short) {
								QueryHolder.recordParam(methodName, target, query, (int)(((Short)args[0]).shortValue()), value);
							} else if(args[0] instanceof Long) {
								QueryHolder.recordParam(methodName, target, query, (int)(((Long)args[0]).longValue()), value);
							} else {
								QueryHolder.recordParam(methodName, target, query, Integer.parseInt(args[0].toString()), value);
							}
						}									
					} catch(Exception e) {
						LoggerFactory2.getLogger().error("StatementInterceptor Error", e);
					}
					
					return null;
				} else if("addBatch".equals(methodName)) {
					// Queues the SQL string (`args[0]`) for this statement and creates no tracer.
					// A later `executeBatch` reaches the final branch and gets a
					// `StatementTracer`.
					TransactionStore.TRANSACTION_BOOK.get().getQueryHolder().addBatchQuery((Statement) target, (String)args[0]);
					return null;
				} else {
					// Every name not handled above, including each `execute*` variant and
					// `executeBatch`, gets a tracer built from the call's class, method, target
					// and arguments.
					return new StatementTracer(transactionStore, className, methodName, target, args);
				}
			}
		} 
		
		if(LOG.isDebugEnabled()) {
			LOG.debug("StatementTracer not created. Not listening for SQLs");
		}
		
		return null;
	}

	// the signature is read but not reported; callers always get an empty string
	public String getLastOpenSignature() {
		Tracer lastOpen = TransactionStore.TRANSACTION_BOOK.get().lastOpenTracer;
		if(lastOpen == null) {
			return "";
		}
		lastOpen.getTracerSignature();
		return "";
	}
	
	@Override
	public String getComponentName() {
		return "JDBC";
	}
}
