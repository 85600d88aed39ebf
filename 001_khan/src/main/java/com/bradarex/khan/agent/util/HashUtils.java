/*
 * Gives a 32-bit MurmurHash3 of a string's UTF-8 bytes, whatever the platform's default charset
 * is.
 */
package com.bradarex.khan.agent.util;

import com.bradarex.khan.agent.org.apache.commons.codec.digest.MurmurHash3;

import java.nio.charset.Charset;

public class HashUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static int hash(String text) {
        return MurmurHash3.hash32x86(text.getBytes(UTF8));
    }
}
