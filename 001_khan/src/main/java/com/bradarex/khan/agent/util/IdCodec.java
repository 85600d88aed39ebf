package com.bradarex.khan.agent.util;

/**
 * Writes a user id as a cookie value: base 36, letters and digits only.
 */
public class IdCodec {

    public static String encode(long id) {
        return Long.toString(id, 36);
    }

    /**
     * Throws NumberFormatException on text that is not a base-36 long.
     */
    public static long decode(String text) {
        return Long.parseLong(text, 36);
    }
}
