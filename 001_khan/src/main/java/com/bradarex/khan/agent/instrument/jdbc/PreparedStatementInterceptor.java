/*
 * Collects execution data for prepared and callable statements. It reuses StatementInterceptor's
 * tracer creation, with its own class and method selection. The class finder covers the
 * PreparedStatement and CallableStatement interfaces plus many driver-specific and
 * wrapper-specific statement classes. Only the no-argument forms of execute, executeQuery,
 * executeUpdate and executeBatch are matched, which run the SQL given when the statement was
 * prepared. Every method whose name starts with set is matched as well, so parameter bindings
 * reach the same tracer creation. The single override filters out setInternal before delegating.
 */
package com.bradarex.khan.agent.instrument.jdbc;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

/**
 * PreparedStatement 실행에 대한 정보를 수집한다.
 * 
 *
 */
public class PreparedStatementInterceptor extends StatementInterceptor {

    public PreparedStatementInterceptor() {
		// The descriptors pin the execute methods to their no-argument forms. For example, "()I"
		// selects executeUpdate() but not executeUpdate(String).
		super(PreparedStatementInterceptor.class.getName(),
				new AnyClassFinder(
						new InterfaceFinder("java/sql/PreparedStatement"),
						new InterfaceFinder("java/sql/CallableStatement"),
						new InterfaceFinder("com/ibm/db2/jcc/DB2PreparedStatement"),
						new ClassNameFinder("com/ibm/as400/access/AS400JDBCPreparedStatement"),
						new ClassNameFinder("oracle/jdbc/driver/OraclePreparedStatement"),
						new ClassNameFinder("com/mysql/jdbc/ServerPreparedStatement"),
						new ClassNameFinder("com/mysql/jdbc/PreparedStatement"),
						new ClassNameFinder("com/mysql/cj/jdbc/PreparedStatement"),
						new ClassNameFinder("com/mysql/cj/jdbc/ServerPreparedStatement"),
						new ClassNameFinder("com/mysql/cj/jdbc/ClientPreparedStatement"),
						new ClassNameFinder("org/postgresql/jdbc2/AbstractJdbc2Statement"),
						new ClassNameFinder("org/postgresql/jdbc/PgPreparedStatement"),
						new ClassNameFinder("com/edb/jdbc2/AbstractJdbc2Statement"),
						new ClassNameFinder("com/edb/jdbc/PgPreparedStatement"),
						new ClassNameFinder("com/sybase/jdbc2/jdbc/SybPreparedStatement"),
						new ClassNameFinder("com/sybase/jdbc3/jdbc/SybPreparedStatement"),
						new ClassNameFinder("com/sybase/jdbc4/jdbc/SybPreparedStatement"),
						new ClassNameFinder("com/microsoft/sqlserver/jdbc/SQLServerPreparedStatement")
						, new ClassNameFinder("org/mariadb/jdbc/MySQLPreparedStatement")
						, new ClassNameFinder("org/mariadb/jdbc/AbstractPrepareStatement")
						, new ClassNameFinder("org/mariadb/jdbc/AbstractMariaDbPrepareStatement")
						, new ClassNameFinder("org/mariadb/jdbc/MariaDbClientPreparedStatement")
						, new ClassNameFinder("org/mariadb/jdbc/MariaDbServerPreparedStatement")
						, new ClassNameFinder("org/mariadb/jdbc/MariaDbPreparedStatementClient")
						, new ClassNameFinder("org/mariadb/jdbc/MariaDbPreparedStatementServer")
						, new ClassNameFinder("org/mariadb/jdbc/ClientSidePreparedStatement")
						, new ClassNameFinder("org/mariadb/jdbc/ServerSidePreparedStatement")
						, new ClassNameFinder("org/apache/derby/client/am/PreparedStatement")
						, new ClassNameFinder("net/sourceforge/jtds/jdbc/JtdsPreparedStatement")
						, new ClassNameFinder("com/tmax/tibero/jdbc/TbPreparedStatement")
						, new ClassNameFinder("com/tmax/tibero/jdbc/driver/TbPreparedStatement")
						, new ClassNameFinder("weblogic/jdbc/wrapper/PreparedStatement")
						, new ClassNameFinder("weblogic/jdbc/sqlserverbase/ddb9")
						, new ClassNameFinder("weblogic/jdbc/sqlserverbase/ddde")
						, new ClassNameFinder("org/hsqldb/jdbc/JDBCPreparedStatement")
						, new ClassNameFinder("cubrid/jdbc/driver/CUBRIDPreparedStatement")
						),
				null,
				new AnyMethodFinder(
						new MethodFinder("execute", "()Z"),
						new MethodFinder("executeQuery", "()Ljava/sql/ResultSet;"),
						new MethodFinder("executeUpdate", "()I"),
						new MethodFinder("executeBatch", "()[I"),
						new MethodFinder("/set.*/", "/.*/")));
    }

	@Override
	public Tracer createTracer(TransactionStore transactionStore, String classShortName, String methodName, Object object, Object[] parameterList) {
		// setInternal 호출은 추적하지 않는다.
		if("setInternal".equals(methodName)){
			return null;
		}
		
		return super.createTracer(transactionStore, classShortName, methodName, object, parameterList);
	}

}
