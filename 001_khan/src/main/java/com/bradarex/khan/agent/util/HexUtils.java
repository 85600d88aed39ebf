package com.bradarex.khan.agent.util;

public class HexUtils {

    /**
     * Thread ids as jstack prints them, e.g. 26 gives "0x1a".
     */
    public static String toHex(long value) {
        return "0x" + Long.toHexString(value);
    }
}
