/*
 * Declares a mutable long counter that adds increment, decrement and set operations to a readable
 * Statistic value.
 */
package com.bradarex.khan.counter;

public interface Counter extends Statistic {
    public long increment();

    public long decrement();

    public long getAndSet( long value );

    public long increment(long amount);

    public long decrement(long amount);

    public void setValue(long newValue);
}
