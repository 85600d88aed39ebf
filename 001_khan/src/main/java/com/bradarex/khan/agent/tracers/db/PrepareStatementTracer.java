/*
 * Traces a statement-preparing JDBC call. On a normal return it registers the returned
 * PreparedStatement with QueryHolder under the query text, so later tracing can find that text by
 * the object's identity. On failure it keeps the exception message, and getMoreData reports query,
 * error and connection details only after an error and only for intercepted class names with the
 * tested prefix.
 */
package com.bradarex.khan.agent.tracers.db;

import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.ExtendedTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class PrepareStatementTracer extends DefaultTracer implements ExtendedTracer {
    protected String query;
    protected Statement statement;
    protected String sqlError = null;
    protected ConnectionInfo connectionInfo = null;

    public PrepareStatementTracer(TransactionStore transactionStore,
                                  String className, String methodName, Object target, String query) {
        super(transactionStore, className, methodName, null, null);
        this.query = query;
        // Any other target, including null, leaves statement and connectionInfo null.
        if (target instanceof PreparedStatement || target instanceof Statement) {
            this.statement = (Statement) target;
            connectionInfo = ConnectionInfo.create(this.statement);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("PrepareStatementTracer/interceptedClz=" + className);
        }
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        super.quit(opcode, returnValue);
        // The cast expects a PreparedStatement return value. A null return still gets registered,
        // under identityHashCode(null), which is 0.
        final PreparedStatement prepStatementObj = (PreparedStatement) returnValue;

        if (LOG.isDebugEnabled()) {
            LOG.debug("PrepareStatementTracer/prepStatementObj=" + prepStatementObj);
        }

        QueryHolder.registerPreparedQuery(prepStatementObj, query);
    }

    @Override
    public void quit(Throwable throwable) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("[PrepareStatementTracer] quit called with exception: " + throwable.getMessage());
        }
        // The message is saved before the tracer ends. super.quit() is called without arguments,
        // so DefaultTracer never receives the throwable itself.
        sqlError = throwable.getMessage();
        super.quit();
    }

    @Override
    public String getComponentName() {
        return "JDBC";
    }

    public String getQuery() {
        return query;
    }

    @Override
    public Map getMoreData() {
        Map map = new HashMap(5);

        // For other class names, or when prepare succeeded, the map is returned empty.
        if (!interceptedClassName.startsWith("cubrid")) {
            return map;
        }
        if (sqlError == null) {
            return map;
        }
        map.put("query", query.trim());
        map.put("sqlErr", sqlError);

        map.put("db", connectionInfo);

        return map;

    }
}
