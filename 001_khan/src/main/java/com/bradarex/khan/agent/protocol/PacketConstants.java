package com.bradarex.khan.agent.protocol;

/**
 * Values for the 2-byte packet type field. Packet.getType rejects values above 1000, so every code
 * must stay at or below it.
 */
public class PacketConstants {
    // HTTP Session start
    public static short TYPE_SESSION_START = 10;
    // HTTP Session end
    public static short TYPE_SESSION_END = 11;
    // Request JDBC
    public static short TYPE_REQUEST_SQL = 21;
    // Response JDBC
    public static short TYPE_RESPONSE_SQL = 22;
    // Request HTTP out
    public static short TYPE_REQUEST_HTTP = 23;
    // Response HTTP out
    public static short TYPE_RESPONSE_HTTP = 31;
    // Request Method
    public static short TYPE_REQUEST_METHOD = 32;
    // Response Method
    public static short TYPE_RESPONSE_METHOD = 33;
    // Exception
    public static short TYPE_EXCEPTION = 41;

    // TCP heart beat
    public static final short TYPE_HEARTBEAT = 100;
    // TCP connect request
    public static final short TYPE_CONNECT = 110;
    // TCP disconnect request
    public static final short TYPE_DISCONNECT = 120;
    // TCP Ack response
    public static final short TYPE_ACK = 130;

    // ALERT SEND
    public static short TYPE_ALERT = 201;
    public static short TYPE_ALERT_ACK = 202;

    // STATS SEND
    public static short TYPE_STATS = 211;
    public static short TYPE_STATS_ACK = 212;

    // ERROR
    public static short TYPE_ERROR = 999;

    // COMPRESS THRESHOLD
    public static int COMPRESS_THRESHOLD = 512;
}
