/*
 * Holds the code, token and session id returned by the server. The fields are filled either
 * through the constructor and setters or by parsing a JSON payload.
 */
package com.bradarex.khan.agent.protocol;

import com.bradarex.khan.agent.org.json.simple.parser.JSONParser;
import com.bradarex.khan.agent.org.json.simple.parser.ParseException;

import java.util.List;

public class Response {
    private long code;
    private String token;
    private String sessionId;

    public Response() {
    }

    public Response(long code, String token, String sessionId) {
        this.code = code;
        this.token = token;
        this.sessionId = sessionId;
    }

    public long getCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        return "Response{" +
                "code=" + code +
                ", token='" + token + '\'' +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }

    public void parse(String payload) throws ParseException {
        JSONParser parser = new JSONParser();

        // The payload must be a JSON array of at least three elements in the order code, token,
        // session id, for example [200,"t","s"]. json-simple returns integers as Long, hence the
        // cast.
        List data = (List) parser.parse(payload);
        // A non-array payload or a non-integer code throws ClassCastException.
        code = (Long) data.get(0);
        token = (String) data.get(1);
        sessionId = (String) data.get(2);
    }
}
