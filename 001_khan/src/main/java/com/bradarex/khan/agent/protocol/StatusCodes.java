/*
 * Numeric status codes for responses and the TCP connect handshake, held as static int fields.
 */
package com.bradarex.khan.agent.protocol;

public class StatusCodes {
    public static int CODE_SUCCESS = 200;
    public static int CODE_REDIRECT = 300;
    public static int CODE_ERROR = 500;

    // TCP connect ACK
    public static final int CODE_CONNECT_REQUEST = 110;
    public static final int CODE_CONNECT_ACK = 111;
}
