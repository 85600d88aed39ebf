package com.bradarex.khan.agent.service.command;

/**
 *
 * Command codes; most response codes are the request code plus 100.
 *
 */
public class CommandType {
	public static int requestType1 = 1;

    public static int responseType1 = 101;

	public static int requestType2 = 2;

	public static int responseType2 = 102;

	public static int requestType3 = 3;

	public static int responseType3 = 103;

	public static int requestType4 = 4;

	public static int responseType4 = 104;

	public static int requestType5 = 5;

	public static int responseType5 = 105;

	public static int requestType6 = 6;

	public static int responseType6 = 106;

	public static int requestType13 = 13;

	public static int responseType13 = 113;

	/**
	 * 51 and 52 have no response code, and 118 has no request code.
	 */
	public static int requestType51 = 51;

	public static int requestType52 = 52;

	public static int requestType15 = 15;

	public static int responseType15 = 115;

	public static int requestType16 = 16;

	public static int responseType16 = 116;

	public static int responseType18 = 118;

	/**
	 * WebSocketClientHandler가 읽는 이름: 위 번호 코드의 별칭 (처리 순서대로).
	 */
	public static int COMMAND_NOOP = requestType1;

	public static int RESPONSE_NOOP = responseType1;

	public static int COMMAND_GC = requestType2;

	public static int RESPONSE_GC = responseType2;

	public static int COMMAND_ACTIVE_TRANSACTIONS = requestType3;

	public static int RESPONSE_ACTIVE_TRANSACTIONS = responseType3;

	public static int COMMAND_CONTROL_THREAD = requestType4;

	public static int RESPONSE_CONTROL_THREAD = responseType4;

	public static int COMMAND_HEAP_HISTOGRAM = requestType5;

	public static int RESPONSE_HEAP_HISTOGRAM = responseType5;

	public static int COMMAND_THREAD_DUMP = requestType6;

	public static int RESPONSE_THREAD_DUMP = responseType6;

	public static int COMMAND_LSOF = requestType13;

	public static int RESPONSE_LSOF = responseType13;

	public static int COMMAND_NETSTAT = requestType15;

	public static int RESPONSE_NETSTAT = responseType15;


	/**
	 * This is the only final field here; every other code can be reassigned at runtime.
	 */
	public static final int internalErrorCode = 500;

}
