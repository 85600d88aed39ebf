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
	 * This is the only final field here; every other code can be reassigned at runtime.
	 */
	public static final int internalErrorCode = 500;

}
