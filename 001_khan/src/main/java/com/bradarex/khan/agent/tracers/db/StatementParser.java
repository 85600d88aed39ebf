/*
 * Reads connection details from a JDBC Statement for ConnectionInfo. The URL comes from
 * DatabaseMetaData, and the user name comes from reflection on a field of the driver's connection
 * class. Failures are logged at warn level and become an empty URL or a null user name instead of
 * exceptions.
 */
package com.bradarex.khan.agent.tracers.db;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class StatementParser {

    private static Logger2 LOG = LoggerFactory2.getLogger();

    public static String getUrl(Statement statement) {
        try {
            Connection connection = statement.getConnection();
            java.sql.DatabaseMetaData metaData = connection.getMetaData();
            return metaData.getURL();
        } catch (SQLException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("[StatementParser] Exception=", e);
            }
        }
        return "";
    }

    public static String getUserName(Statement statement) {
        Connection connection = null;
        Class connectionClass = null;
        Field field = null;
        String userName = null;

        try {
            connection = statement.getConnection();
            connectionClass = connection.getClass();
        } catch (SQLException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("[StatementParser] Exception=", e);
            }
            return userName;
        }
        String className = connectionClass.getName();
        String fieldName = "user";

        // Connection classes with these names are not inspected, and the result is null.
        if (className.equals("java.lang.Object") || className.startsWith("org.jboss.")) {
            return userName;
        }

        // look for the user field on the connection class and then its superclass
        int i = 0;
        // At most two classes are searched: the connection's own class, then its direct
        // superclass. If neither declares the field, the loop ends after two NoSuchFieldExceptions
        // with userName still null.
        while (i < 2) {
            try {
                // The prefix is tested on the original class name, so the userName field name also
                // applies when the superclass is searched.
                if (className.startsWith("oracle.jdbc")) {
                    fieldName = "userName";
                }
                field = connectionClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                // A field holding something other than a String fails this cast, and the general
                // catch logs the error and stops the search.
                userName = (String) field.get(connection);
                break;
            } catch (NoSuchFieldException nofex) {
                connectionClass = connectionClass.getSuperclass();
                i++;
            } catch (Exception exception) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("[StatementParser] Exception=", exception);
                }
                break;
            }
        }
        return userName;
    }
}
