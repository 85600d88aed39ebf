/*
 * Decides, for each intercepted `next()`, `close()` or `reset()` on a JDBC result set, whether to
 * warn about heavy fetching or to build a tracer. Per-result-set counts and first-seen times live
 * in `QueryTimeRegistry`, keyed by the result set object. Each `next()` bumps the count and may
 * send an alert when it hits a configured warning value. A later `close()` or `reset()` reads
 * those values, removes the entry and returns a `NextCloseTracer` for the whole fetch. All of this
 * runs only when SQL capture is on and the current thread's transaction has a root tracer.
 */
package com.bradarex.khan.agent.instrument.jdbc;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.thread.ThreadInspector;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.InterfaceFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.protocol.AlertSender;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.db.NextCloseTracer;
import com.bradarex.khan.agent.tracers.db.QueryTimeRegistry;
import com.bradarex.khan.agent.transaction.ActiveTransactions;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultSetInterceptor extends AbstractInterceptor {
	
	/**
	 * Matches the listed driver result-set classes, or anything implementing the DB2 interface,
	 * and intercepts only the methods whose exact descriptors are `next()Z`, `close()V` and
	 * `reset()V`; the exclude finder is null.
	 */
	public ResultSetInterceptor() {
		this(ResultSetInterceptor.class.getName(),
				new AnyClassFinder(                        
						new InterfaceFinder("com/ibm/db2/jcc/DB2ResultSet"),
						new ClassNameFinder("com/ibm/as400/access/AS400JDBCResultSet"),
						new ClassNameFinder("org/mariadb/jdbc/MySQLResultSet"),
						new ClassNameFinder("org/mariadb/jdbc/internal/queryresults/resultset/MariaSelectResultSet"),
						new ClassNameFinder("org/mariadb/jdbc/internal/com/read/resultset/SelectResultSet"),
						new ClassNameFinder("org/mariadb/jdbc/internal/com/read/resultset/UpdatableResultSet"),
						new ClassNameFinder("oracle/jdbc/driver/OracleResultSetImpl"),
						new ClassNameFinder("com/mysql/jdbc/ResultSetImpl"),
						new ClassNameFinder("com/mysql/cj/jdbc/result/ResultSetImpl"),
						new ClassNameFinder("org/postgresql/jdbc/PgResultSet"),
						new ClassNameFinder("org/postgresql/jdbc2/AbstractJdbc2ResultSet"),
						new ClassNameFinder("com/edb/jdbc/PgResultSet"),
						new ClassNameFinder("com/edb/jdbc2/AbstractJdbc2ResultSet"),	
						new ClassNameFinder("org/apache/derby/client/am/ResultSet"),
						new ClassNameFinder("jdbc/FakeResultSet"),				
						new ClassNameFinder("net/sourceforge/jtds/jdbc/JtdsResultSet"),				
						new ClassNameFinder("com/microsoft/sqlserver/jdbc/SQLServerResultSet"),				
						new ClassNameFinder("com/tmax/tibero/jdbc/TbResultSet"),				
						new ClassNameFinder("com/tmax/tibero/jdbc/driver/TbRSScrollable"),				
						new ClassNameFinder("com/tmax/tibero/jdbc/driver/TbRSSensitive"),				
						new ClassNameFinder("com/tmax/tibero/jdbc/driver/TbRSUpdatable"),				
						new ClassNameFinder("com/tmax/tibero/jdbc/driver/TbRSFwOnly"),
						new ClassNameFinder("oracle/jdbc/driver/InsensitiveScrollableResultSet"),
						new ClassNameFinder("oracle/jdbc/driver/SensitiveScrollableResultSet"),
						new ClassNameFinder("org/hsqldb/jdbc/JDBCResultSet"),
						new ClassNameFinder("weblogic/jdbc/wrapper/ResultSet"),
						new ClassNameFinder("weblogic/jdbc/sqlserverbase/ddcg"),
						new ClassNameFinder("weblogic/jdbc/sqlserverbase/dddm"),
						new ClassNameFinder("weblogic/jdbc/sqlserverbase/dddn"),
						new ClassNameFinder("cubrid/jdbc/driver/CUBRIDResultSet")
						),
				null,
				new AnyMethodFinder(
						new MethodFinder("next", 		"()Z"),
						new MethodFinder("close", 		"()V"),
						new MethodFinder("reset", 		"()V")
						)
			);
	}
	
	public ResultSetInterceptor(String displayName, ClassFinder classFinder,
			MethodFinder excludeMethodFinder,
			MethodFinder includeMethodFinder) {
		super(displayName, classFinder, excludeMethodFinder, includeMethodFinder);
	}
	
	
	/**
	 * Returns null for every `next()` call, so the interceptor creates no tracer per row. Only a
	 * matching `close()` or `reset()` yields a tracer.
	 */
	@Override
	public Tracer createTracer(TransactionStore transactionStore, final String className, final String methodName, Object target, final Object[] args) {
		
		if(LOG.isDebugEnabled()) {
			LOG.debug("ResultSetInterceptor." + methodName + "() called");
		}
		
		KhanAgent agent = KhanAgent.getInstance();
		// Reads `TRANSACTION_BOOK` for the current thread rather than using the `transactionStore`
		// argument, though that argument is what is handed to `NextCloseTracer`.
		if(agent.agentConfig.sqlCaptureEnabled) {
			TransactionStore transaction = TransactionStore.TRANSACTION_BOOK.get();
			if (transaction.rootTracer != null) {
				
				if(className.equals("org/jboss/jca/adapters/jdbc/WrappedPreparedStatement") || className.equals("org/jboss/jca/adapters/jdbc/CachedPreparedStatement")) {
					return null;
				} else if(methodName.equals("next")) {
					
					// Increments the count and then marks the target, so the entry exists before
					// `getExecutionCount` and `getFirstSeen` are read below.
					QueryTimeRegistry.increment(target);
					QueryTimeRegistry.mark(target);
					
					int count = QueryTimeRegistry.getExecutionCount(target) - 1; // next() 함수 호출시 count가 증가하므로 -1을 해준다.
					// Elapsed time is measured from the registry's first-seen time for this result
					// set to now, not per row.
					if(this.isThresholdCount(count)) {
						long elapsed = System.currentTimeMillis() - QueryTimeRegistry.getFirstSeen(target);
						
						Map<String, String> basicInfo = new HashMap<String, String>();
						basicInfo.put("url", transaction.rootTracer.getUrl());
						basicInfo.put("count", count+"");
						basicInfo.put("elapsed", elapsed+"");
						basicInfo.put("type", "DB ResultSet Fetch");
						
						final ThreadInspector threadInspector = new ThreadInspector();
						List activeTransactionList =  ActiveTransactions.listActiveTransactions(System.currentTimeMillis()); // 현재 활성모드인 transaction store를 조회한다.
						threadInspector.fillActiveTransactions(activeTransactionList);

						Map<String, Object> details = new HashMap<String, Object>();
						details.put("activeTransactions", activeTransactionList);
										
						// The same count and elapsed values go both into the root tracer's
						// messages and into the alert's basic info. The alert also carries the
						// active transactions, filled in by `ThreadInspector`.
						transaction.rootTracer.addMessage("Too many resultset fetch [count:" + count + ", " + " elapsed:" + elapsed + "]");
						AlertSender.sendAlert(111, basicInfo, details);
					}
					return null; // nextTracer is not a real SQL tracer.
				} else if ((methodName.equals("close") || methodName.equals("reset")) && !getLastOpenSignature().contains("next-close()")) {
					
					// The count reported is the fetch count with a floor of 1. A registry count of
					// 0 or 1 gives a fetch count of at most 0 and is reported as 1. A registry
					// count of 11 gives 10. This branch is skipped while the last open tracer's
					// signature contains `next-close()`, so a close or reset inside an open
					// next-close tracer starts no second one.
					int count = 0;
					int fetchCount = QueryTimeRegistry.getExecutionCount(target) - 1;
					if(fetchCount <= 0) {
						count = 1;
					} else {
						count = fetchCount;
					}
					
					Long firstSeen = QueryTimeRegistry.getFirstSeen(target);
					// With no first-seen time there is no elapsed time to report, so no tracer is
					// created and the registry is left untouched.
					if(firstSeen == null) {
						return null;
					}
					
					long elapsed = System.currentTimeMillis() - firstSeen;
					// Removing the entry after reading it means a second `close()` on the same
					// result set finds no first-seen time and returns null.
					QueryTimeRegistry.remove(target);
					
					return new NextCloseTracer(transactionStore, className, "next-close", target, args, count, elapsed);
				}
			}
		}
		if(LOG.isDebugEnabled()) {
			LOG.debug("ResultSetInterceptor not created. Not listening for SQLs");
		}
		return null;
	}
	
	/**
	 * Matches only exact equality with a configured warning value. With warnings [1000, 5000],
	 * alerts fire at counts 1000 and 5000 and not in between. An empty list never alerts.
	 */
	private boolean isThresholdCount(int count) {
		List<Integer> list = KhanAgent.agentConfig.getFetchWarnings();
		
		for(int i=0; i<list.size(); i++) {
			if(list.get(i).intValue() == count) {
				return true;
			}
		}
		return false;
	}
	
	// the signature is read but not reported; callers always get an empty string
	public String getLastOpenSignature() {
		// Returns the current thread's last open tracer signature, or "" when none is open;
		// `createTracer` checks it for `next-close()`.
		Tracer lastOpen = TransactionStore.TRANSACTION_BOOK.get().lastOpenTracer;
		
		if(lastOpen == null) {
			return "";
		}
		return lastOpen.getTracerSignature();
	}

	@Override
	public String getComponentName() {
		return "JDBC";
	}
}
