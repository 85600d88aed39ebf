/*
 * Holds the database URL and user name read from a JDBC Statement and writes them as a JSON array,
 * so the object can sit as a value in tracer data maps. create fills both fields through
 * StatementParser, and writeJSONString emits either [] or a two-element array.
 */
package com.bradarex.khan.agent.tracers.db;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectionInfo implements JSONStreamAware {
    private static Logger2 LOG = LoggerFactory2.getLogger();

    /**
     * Both fields start empty, so a null statement gives an instance that serializes as [].
     */
    private String databaseName = "";
    private String userName = "";

    public static ConnectionInfo create(Statement statement) {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.databaseName = (statement == null) ? "" : StatementParser.getUrl(statement);
        connectionInfo.userName = (statement == null) ? "" : StatementParser.getUserName(statement);
        return connectionInfo;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public void writeJSONString(Writer out) {
        //[]
        List<String> values;
        // [] is written only when both values are empty; if just one is empty, both positions are
        // still written, database name first and user name second.
        if (StringUtils.isEmptyString(databaseName) && StringUtils.isEmptyString(userName)) {
            values = new ArrayList<>(0);
        } else {
            values = Arrays.asList(databaseName, userName);
        }

        try {
            JSONArray.writeJSONString(values, out);
        } catch (IOException e) {
            // The IOException is rethrown unchecked because the overridden method declares no
            // checked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "ConnectionInfo{" +
                "databaseName='" + databaseName + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
