package com.bradarex.khan.agent.transaction;

import java.math.BigInteger;
import java.util.Random;

public class TransactionIdGenerator {
	/**
	 * Returns time stamp in a hexadecimal format as a prefix separated by a dash, and a randomly generated 78-bit hexadecimal number as a suffix using
	 * java.math.BigInteger
	 * 
	 * @return String
	 */
	public static String generateTransactionId() {
		// The hex millisecond prefix keeps ids roughly in time order. toString(16) drops leading
		// zeros, so the random part varies in length, up to 20 hex digits.
		String timeStamp = Long.toHexString(System.currentTimeMillis());
		String randomNumber = new BigInteger(78, new Random()).toString(16);
		return timeStamp + "-" + randomNumber;
	}
}
