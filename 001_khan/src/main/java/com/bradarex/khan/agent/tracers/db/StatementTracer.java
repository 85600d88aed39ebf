/*
 * Traces one intercepted JDBC statement call. For executeBatch, the constructor gathers the batch
 * SQL up front and restarts startTime. For a PreparedStatement, it keeps the statement and its
 * connection info and registers the statement's identity hash with the current transaction's root
 * tracer. On quit, the tracer reads the SQL and parameters from QueryHolder, ends the statement's
 * lifetime there, drops its references and captures a stack trace when the call ran longer than
 * the configured threshold. getMoreData and recordMetrics then turn the collected queries into
 * report data and a response-time metric.
 */
package com.bradarex.khan.agent.tracers.db;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.stats.MetricType;
import com.bradarex.khan.agent.stats.StackTraceReport;
import com.bradarex.khan.agent.stats.store.MetricStoreController;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.ExtendedTracer;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatementTracer extends DefaultTracer implements ExtendedTracer {
	/**
	 * While this is null the tracer reports no held metrics, and getMoreData returns null.
	 */
	protected String[] queries;

	protected String[] rawQueries;

	protected BoundedStringList parameters;

	protected String sqlError;

	protected Object[] args;

	/**
	 * This is set only for PreparedStatement targets that are not batch calls, and it is cleared
	 * in quit.
	 */
	protected Statement statement;

	protected StackTraceElement[] stackTrace = null;

	protected boolean stackCaptured = false;

	protected ConnectionInfo databaseInfo = null;

	private static Logger2 LOG = LoggerFactory2.getLogger();

	public StatementTracer(TransactionStore store, String className, String methodName, Object invocationTarget, Object[] methodArguments) {
		super(store, className, methodName, invocationTarget, methodArguments);
		this.args = methodArguments;

		if ("executeBatch".equals(methodName)) {
			// removeBatchQueries takes the batch out of QueryHolder here, so the SQL is captured
			// when the call starts.
			this.queries = getBatchQueries((Statement) invocationTarget);

			this.startTime = System.currentTimeMillis();
		} else if (invocationTarget instanceof PreparedStatement) {
			this.statement = (Statement) invocationTarget;

			this.databaseInfo = ConnectionInfo.create(this.statement);

			// This uses identity hash, not hashCode, and depends on a transaction already existing
			// for this thread.
			TransactionStore.TRANSACTION_BOOK.get().rootTracer.addValue(System.identityHashCode(this.statement));
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(">>> instrumentedClz=" + className);
		}
	}

	public String[] getQueries() {
		return this.queries;
	}

	public String[] getRawQueries() {
		return this.rawQueries;
	}

	public StackTraceElement[] getStackTrace() {
		return this.stackTrace;
	}

	@Override
	public void quit(int opcode, Object returnValue) {
		quit();
	}

	@Override
	public void quit(Throwable throwable) {
		// Only the message is kept, so a throwable without a message leaves sqlError null.
		this.sqlError = throwable.getMessage();

		quit();
	}

	@Override
	protected void quit() {
		super.quit();

		// Intercepted setter calls only finish timing. They skip SQL capture, QueryHolder cleanup
		// and stack capture.
		if (this.interceptedMethodName.startsWith("set")) {
			return;
		}

		LOG.debug("get this.statement=" + this.statement);

		try {
			if (!"executeBatch".equals(this.interceptedMethodName)) {
				// With no PreparedStatement, the SQL is the call's first argument. A call with no
				// arguments throws here, the exception is swallowed, and queries stays unset.
				this.queries = new String[] { this.statement != null ? new String(getSql((PreparedStatement) this.statement)) : (String) this.args[0] };
				this.parameters = getParameters((PreparedStatement) this.statement);
			}
		} catch (Exception e) {
		}

		try {
			if (!"executeBatch".equals(this.interceptedMethodName)) {
				// This is a separate try block, so a failure here does not undo the queries
				// captured above.
				this.rawQueries = new String[] { this.statement != null ? new String(getRawSql((PreparedStatement) this.statement)) : (String) this.args[0] };
				this.parameters = getParameters((PreparedStatement) this.statement);
			}
		} catch (Exception e) {
		}

		// For batch calls the statement is still null when it reaches these two calls.
		QueryHolder.endLifetime(this.statement);
		QueryHolder.removePrepared(this.statement);

		// Dropping these references means the finished tracer no longer holds the JDBC statement
		// or call arguments.
		this.statement = null;
		this.args = null;

		try {
			// Any failure while capturing the stack trace is only logged, so it cannot disturb the
			// traced call.
			captureStackTrace();
		} catch (Throwable t) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("[StatementTracer] checkAndCreateStackTrace/Exception=" + t);
			}
		}
	}

	protected void captureStackTrace() {
		float threshold = KhanAgent.getInstance().getAgentConfig().getSqlStacktraceThreshold();

		// With a threshold of 500 and a duration of 750, the trace is captured. A duration of
		// exactly 500 is not.
		if (this.duration > threshold) {
			long timeBegin = System.currentTimeMillis();
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			if ((ste != null) && (ste.length > 2)) {
				this.stackTrace = ste;
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("[StatementTracer] StackTrace created. Time=" + (System.currentTimeMillis() - timeBegin));
			}
		}
	}

	protected String[] getBatchQueries(Statement statement) {
		TransactionStore store = TransactionStore.TRANSACTION_BOOK.get();
		// A second call for the same statement finds nothing here and falls back to reflection.
		List batchQueries = store.getQueryHolder().removeBatchQueries(statement);
		if (batchQueries == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("[StatementTracer] batchQueries==null");
			}
			return extractBatchQueries(statement);
		}
		return (String[]) batchQueries.toArray(new String[0]);
	}

	protected String[] extractBatchQueries(Statement statement) {
		Class clz = statement.getClass();

		String driver = clz.getName();

		// getDeclaredField only sees fields of the exact class, so prepared-statement classes are
		// searched one level up.
		if (statement instanceof PreparedStatement) {
			clz = clz.getSuperclass();
		}

		List batchItems = null;
		String fieldName = "batchedArgs";
		try {
			// each driver keeps its pending batch in a differently named private field
			if (driver.contains("mysql")) {
				// Drivers that match none of these names keep the default field name.
				fieldName = "batchedArgs";
			} else if (driver.contains("jtds")) {
				fieldName = "batchValues";
			} else if (driver.contains("oracle")) {
				fieldName = "m_batchItems";
			} else if (driver.contains("ibm")) {
				fieldName = "batchValues";
			}

			Field field = clz.getDeclaredField(fieldName);
			field.setAccessible(true);
			batchItems = (List) field.get(statement);
		} catch (Exception e) {
		}
		if (batchItems != null) {
			String[] sqls = new String[batchItems.size()];
			for (int i = 0; i < batchItems.size(); i++) {
				// The text is each item's toString, so its form depends on the driver's batch item
				// type.
				sqls[i] = batchItems.get(i).toString();
			}
			return sqls;
		}

		TransactionStore store = TransactionStore.TRANSACTION_BOOK.get();
		RootTracer rootTracer = store.rootTracer;

		if (LOG.isDebugEnabled()) {
			LOG.debug("[StatementTracer] extract batch queries failed. Statement=" + statement.getClass().getName() + ", Web-Transaction=" + rootTracer.getTransactionName());
		}

		// A null result leaves queries null, so the batch call records no metrics and gives no
		// query data.
		return null;
	}

	private String getRawSql(PreparedStatement statement) {
		return QueryHolder.getPreparedQuery(statement);
	}

	public BoundedStringList getParameters(PreparedStatement statement) {
		TransactionStore.TRANSACTION_BOOK.get().getQueryHolder();

		return QueryHolder.getPreparedParams(statement);
	}

	public String getSql(PreparedStatement statement) {
		return QueryHolder.getPreparedQuery(statement);
	}

	@Override
	public boolean isMetricHolded() {
		return this.queries != null;
	}

	public boolean recordMetrics(String counterName) {
		if (isMetricHolded()) {
			// The full duration is recorded once, and then duration becomes a per-query share: 300
			// over a batch of 3 leaves 100.
			MetricStoreController.getActiveStore().getMetric("", "db/all/all/sql", MetricType.RESPONSE_TIME).recordResponseTime(this.duration);
			this.duration /= this.queries.length;
		}

		return isMetricHolded();
	}

	@Override
	public Map getMoreData() {
		if (getQueries() == null) {
			return null;
		}

		String query = "";
		// Each query is standardized, optionally masked, and appended with no separator between
		// queries.
		for (String sql : getQueries()) {
			String sqlSanitized = QueryParser.standardizeQuery(sql);

			if (KhanAgent.getInstance().getAgentConfig().isSqlParameterize()) {
				sqlSanitized = QueryLiteralRemover.removeQueryLiterals(sqlSanitized);
			}

			query = query + sqlSanitized;
		}

		String rawQuery = "";
		String[] raws = getRawQueries();
		// If no raw queries were captured, mquery is an empty string.
		if ((rawQuery != null) && (raws != null)) {
			for (int inx = 0; inx < raws.length; inx++) {
				String sql = raws[inx];
				String sqlSanitized = QueryParser.standardizeQuery(sql);

				if (KhanAgent.getInstance().getAgentConfig().isSqlParameterize()) {
					sqlSanitized = QueryLiteralRemover.removeQueryLiterals(sqlSanitized);
				}

				rawQuery = rawQuery + sqlSanitized;
			}

		}

		// params, sqlErr and db may be null. The stack trace report wraps a null array when no
		// trace was captured.
		Map m = new HashMap(5);
		m.put("query", query.trim());
		m.put("mquery", rawQuery.trim());
		m.put("params", this.parameters);
		m.put("stacktrace", new StackTraceReport(getStackTrace()));
		m.put("sqlErr", this.sqlError);
		m.put("db", this.databaseInfo);

		return m;
	}

	/**
	 * This returns null once quit has run.
	 */
	public Statement getStatement() {
		return this.statement;
	}

	@Override
	public String getComponentName() {
		return "JDBC";
	}
}
