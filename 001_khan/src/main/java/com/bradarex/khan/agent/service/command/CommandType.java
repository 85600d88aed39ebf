/*
 * Integer codes for commands sent to agents and for their responses; a response is usually its
 * request plus 100, so COMMAND_GC 2 is answered by RESPONSE_GC 102. Only internalErrorCode is
 * final, and the others are mutable static fields.
 */
package com.bradarex.khan.agent.service.command;

/**
 *
 * Command codes; most response codes are the request code plus 100.
 *
 */
public class CommandType {
	public static int COMMAND_NOOP = 1;

    public static int RESPONSE_NOOP = 101;

	public static int COMMAND_GC = 2;

	public static int RESPONSE_GC = 102;

	public static int COMMAND_ACTIVE_TRANSACTIONS = 3;

	public static int RESPONSE_ACTIVE_TRANSACTIONS = 103;

	public static int COMMAND_CONTROL_THREAD = 4;

	public static int RESPONSE_CONTROL_THREAD = 104;

	public static int COMMAND_HEAP_HISTOGRAM = 5;

	public static int RESPONSE_HEAP_HISTOGRAM = 105;

	public static int COMMAND_THREAD_DUMP = 6;

	public static int RESPONSE_THREAD_DUMP = 106;

	public static int COMMAND_LSOF = 13;

	public static int RESPONSE_LSOF = 113;

	/**
	 * requestType51 and requestType52 have no matching response code in this class.
	 */
	public static int requestType51 = 51;

	public static int requestType52 = 52;

	public static int COMMAND_NETSTAT = 15;

	public static int RESPONSE_NETSTAT = 115;

	public static int requestType16 = 16;

	public static int responseType16 = 116;

	/**
	 * No request code 18 is defined in this class.
	 */
	public static int responseType18 = 118;

	public static final int internalErrorCode = 500;

}
