/*
 * Holds one command passed between the server and agents and converts it to and from an 11-element
 * JSON array with positional fields. fromJsonArray reads positions 0 to 10 in the same order that
 * writeJSONString writes them, so the two must be changed together.
 * WebSocketService.sendCommandResponse sets fromSession and sends a Command back to the server.
 */
package com.bradarex.khan.agent.service.command;

import com.bradarex.khan.agent.util.NumberUtils;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;
import com.bradarex.khan.agent.org.json.simple.parser.JSONParser;
import com.bradarex.khan.agent.org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;

/**
 *
 * Class Command to Write and Parse JSON
 *
 */
public class Command implements Serializable, JSONStreamAware {
    /**
     * The constructor sets this to the current time, and fromJsonArray overwrites it with the
     * parsed value.
     */
    private long created; //creation time
    private long updated; // update time

    private boolean broadCast;      // broadcast flag

    private String from;    //Source
    private String fromSession; // Source session

    private String targetAgentType; // Agent type
    private String targetIp; // Ip agent
    private String targetInstanceId; // id instance

    /**
     * One of the CommandType codes.
     */
    private int command;  // Command code

    /**
     * Starts empty, but fromJsonArray replaces it with element 9, which is null when that element
     * is JSON null.
     */
    private HashMap param = new HashMap();  //hashmap param
    private HashMap response = new HashMap();  // hashmap response

    /**
     * Throws ClassCastException if the text parses to a JSON object rather than an array.
     */
    public static Command parse(String str) throws ParseException {
        JSONParser parser = new JSONParser();
        return fromJsonArray((JSONArray)parser.parse(str));
    }

    public static Command fromJsonArray(JSONArray ary) {
        // An empty array gives null, while an array with 1 to 10 elements throws
        // IndexOutOfBoundsException at the first missing index.
        if(ary.size() == 0) return null;

        Command c = new Command();
        // json-simple parses integers as Long and true/false as Boolean, so these casts work; a
        // JSON null at positions 0 to 2 throws NullPointerException when it is unboxed into the
        // primitive setters.
        c.setCreated((Long)ary.get(0));
        c.setUpdated((Long)ary.get(1));
        c.setBroadCast((Boolean)ary.get(2));

        c.setFrom((String)ary.get(3));
        c.setFromSession((String)ary.get(4));

        c.setTargetAgentType((String)ary.get(5));
        c.setTargetIp((String)ary.get(6));
        c.setTargetInstanceId((String)ary.get(7));

        c.setCommand(NumberUtils.toInteger(ary.get(8)));

        // json-simple parses objects as JSONObject, which extends HashMap, so the cast works.
        c.setParam((HashMap)ary.get(9));
        c.setResponse((HashMap)ary.get(10));

        return c;
    }

    public Command() {
        created = System.currentTimeMillis();
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public boolean isBroadCast() {
        return broadCast;
    }

    public void setBroadCast(boolean broadCast) {
        this.broadCast = broadCast;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromSession() {
        return fromSession;
    }

    public void setFromSession(String fromSession) {
        this.fromSession = fromSession;
    }

    public String getTargetAgentType() {
        return targetAgentType;
    }

    public void setTargetAgentType(String targetAgentType) {
        this.targetAgentType = targetAgentType;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public void setTargetIp(String targetIp) {
        this.targetIp = targetIp;
    }

    public String getTargetInstanceId() {
        return targetInstanceId;
    }

    public void setTargetInstanceId(String targetInstanceId) {
        this.targetInstanceId = targetInstanceId;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public HashMap getParam() {
        return param;
    }

    public void setParam(HashMap param) {
        this.param = param;
    }

    public HashMap getResponse() {
        return response;
    }

    public void setResponse(HashMap response) {
        this.response = response;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // The primitives are boxed and written in the fixed order, giving for example
        // [1000,0,false,"a","s","t","ip","id",2,{},{}].
        JSONArray.writeJSONString(Arrays.asList(new Object[]{
                created, updated, broadCast, from, fromSession, targetAgentType,
                targetIp, targetInstanceId, command, param, response
        }), out);
    }

    @Override
    public String toString() {
        return "Command{" +
                "created=" + created +
                ", updated=" + updated +
                ", broadCast=" + broadCast +
                ", from='" + from + '\'' +
                ", fromSession='" + fromSession + '\'' +
                ", targetAgentType='" + targetAgentType + '\'' +
                ", targetIp='" + targetIp + '\'' +
                ", targetInstanceId='" + targetInstanceId + '\'' +
                ", command=" + command +
                ", param=" + param +
                ", response=" + response +
                '}';
    }
}
