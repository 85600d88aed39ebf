/*
 * Lists case-insensitive SQL patterns and tries them in declaration order against a query.
 * getQueryInfo(String) returns whatever createQueryInfo gives for the first pattern whose matcher
 * finds a match, or null when none matches. The metadata overload instead builds a select
 * QueryInfo whose table is taken from the first column.
 */
package com.bradarex.khan.agent.tracers.db;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.sql.ResultSetMetaData;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum QueryParser {

    /**
     * Group 2 is the verb and group 4 is the name after from or into. The greedy .* makes the
     * match use the last from or into that is followed by whitespace.
     */
    DML("^(\\s|\\t|\\n)*(select|insert|update|delete).*\\s*(from|into)\\s+([^\\s,();]*).*"),
    DML_UPDATE("^(\\s|\\t|\\n)*(update)\\s+([^\\s,(;]*).*"),
    // create procedure/table/database.. ex) create table T1 (col1 char(10) ); ..
    DDL("^(\\s|\\t|\\n)*(create|drop)\\s+(procedure|database|table).*"),
    // alter table T1 add col(newCol int(11)); ... alter database key_66;
    ALTER("^(\\s|\\t|\\n)*(alter)\\s+([^\\s]*).*"),
    // stored procedure
    DML_PROC(".*(call|execute)\\s+([^\\s(,]*).*");



    private static Logger2 LOG = LoggerFactory2.getLogger();

    private final Pattern pattern;

    private QueryParser(String pattern) {
        // DOTALL lets .* run across line breaks in multi-line SQL.
        this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }


    public static QueryInfo getQueryInfo(String sql) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("[QueryParser] getQueryInfo sql=" + sql);
        }
        // Iteration follows declaration order, so DML_PROC, which is unanchored and matches call
        // or execute anywhere, is tried last. Example: update t set a = 1 has no from or into, so
        // DML fails and DML_UPDATE is the first match.
        EnumSet<QueryParser> parsers = EnumSet.allOf(QueryParser.class);

        for (QueryParser parser : parsers) {
            final Matcher matcher = parser.getQueryPattern().matcher(sql);
            if (matcher.find()) {
                return parser.createQueryInfo(matcher);
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("SQL=" + sql);
        }

        return null;
    }

    public static QueryInfo getQueryInfo(ResultSetMetaData metaData) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("[QueryParser] getQueryInfo ResultSetMetaData=" + metaData);
        }
        String operation = "select";
        String table = null;

        try {
            // With zero columns, or a failing driver call, table stays null while the operation is
            // still select.
            if (metaData.getColumnCount() > 0) {
                table = metaData.getTableName(1);
            }
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("getQueryInfo Error", e);
            }
        }
        final QueryInfo queryInfo = new QueryInfo(null, operation, table);

        if (LOG.isDebugEnabled()) {
            LOG.debug("[QueryParser] getQueryInfo, QueryInfo=" + queryInfo);
        }

        return queryInfo;
    }

    public static String standardizeQuery(String query) {
        return query;

    }

    protected QueryInfo createQueryInfo(final Matcher matcher) {
        return createQueryInfo(matcher, null);
    }

    protected QueryInfo createQueryInfo(final Matcher matcher, final ResultSetMetaData metaData) {
        return null;
    }

    private Pattern getQueryPattern() {
        return pattern;
    }
}
