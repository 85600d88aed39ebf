package com.bradarex.khan.agent.util;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

/**
 * This class generates strings with random characters.
 */
public class RandomStringGenerator  {

    /**
     * String of upper case latin letters for a default set of symbols.
     */
    public static final String UPPER_CASE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * String of lower case latin letters for a default set of symbols.
     */
    public static final String LOWER_CASE_LETTERS = UPPER_CASE_LETTERS.toLowerCase(Locale.ROOT);

    /**
     * String of digits for a default set of symbols.
     */
    public static final String DIGITS = "0123456789";

    /**
     * String of alphanumeric characters for a default set of symbols.
     */
    public static final String ALPHANUMERIC = UPPER_CASE_LETTERS + LOWER_CASE_LETTERS + DIGITS;

    private Random random = null;

    /**
     * Must hold at least 2 characters, enforced by the constructor.
     */
    private final char[] symbols;

    /**
     * Reused by every generate() call, so concurrent calls on one instance write into the same
     * array.
     */
    private final char[] buffer;

    /**
     * length must be at least 1 and symbols at least 2 characters, otherwise
     * IllegalArgumentException. A null rnd falls back to SecureRandom.
     */
    public RandomStringGenerator(int length, Random rnd, String symbols) {
        if (length < 1) throw new IllegalArgumentException();
        if (symbols.length() < 2) throw new IllegalArgumentException();
        if(rnd != null) {
            random = rnd;
        } else {
            random = new SecureRandom();
        }
        this.symbols = symbols.toCharArray();
        this.buffer = new char[length];
    }

    /**
     * Create an alphanumeric string generator with builtin symbol characters .
     */
    public RandomStringGenerator(int length, Random random) {
        this(length, random, ALPHANUMERIC);
    }

    /**
     * Create an alphanumeric strings from a secure generator.
     */
    public RandomStringGenerator(int length) {
        this(length, new SecureRandom());
    }

    /**
     * Create an alphanumeric generator of 21 characters.
     */
    public RandomStringGenerator() {
        this(21);
    }

    /**
     * Generate a random string.
     */
    public String generate() {
        // Each character is drawn independently with nextInt(symbols.length), so every symbol is
        // equally likely.
        for (int idx = 0; idx < buffer.length; ++idx)
            buffer[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buffer);
    }
}
