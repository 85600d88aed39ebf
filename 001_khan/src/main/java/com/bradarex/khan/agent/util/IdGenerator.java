package com.bradarex.khan.agent.util;

import java.security.SecureRandom;

public class IdGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A random positive id. 0 means "no user" to UserCounter, so it is never returned.
     */
    public static long next() {
        long id;
        do {
            id = RANDOM.nextLong() & Long.MAX_VALUE;
        } while (id == 0);
        return id;
    }
}
