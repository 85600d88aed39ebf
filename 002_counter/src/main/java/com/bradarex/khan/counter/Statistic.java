package com.bradarex.khan.counter;

public interface Statistic {
    /**
     * getAndReset returns this same reading, then zeroes it.
     */
    public long getValue();

    /**
     * Gets the current value, and then resets it to zero
     *
     * @return the previous value
     */
    public long getAndReset();
}
