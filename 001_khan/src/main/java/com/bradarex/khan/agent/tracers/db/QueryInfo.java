/*
 * Holds a SQL string together with the operation and table found for it. getNormalizedSql derives
 * a literal-free form through QueryLiteralRemover on each call and does not store it.
 */
package com.bradarex.khan.agent.tracers.db;

/**
 * Class containing information about a database query
 */
public class QueryInfo {
    private final String sql;
    private final String operation;
    private final String table;

    /**
     * Operation and table stay null when only the SQL is known.
     */
    public QueryInfo(String sql) {
        this(sql, null, null);
    }

    public QueryInfo(String sql, String operation, String table) {
        this.sql = sql;
        this.operation = operation;
        this.table = table;
    }

    public String getSql() {
        return sql;
    }

    public String getNormalizedSql() {
        return QueryLiteralRemover.removeQueryLiterals(sql);
    }

    public String getOperation() {
        return operation;
    }

    public String getTable() {
        return table;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("QueryInfo [");
        sb.append("operation=").append(operation).append(",");
        sb.append("table=").append(table);
        sb.append(",");
        sb.append("query=").append(getSql());
        sb.append("]");
        return sb.toString();
    }
}
