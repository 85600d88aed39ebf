package com.bradarex.khan.agent.io.netty.buffer;

/**
 * Exposed metric for a byte buffer allocator.
 */
public interface ByteBufAllocatorMetric {

    /**
     * Returns the number of bytes of heap memory used.
     */
    long usedHeapMemory();

    /**
     * Returns the number of bytes of direct memory used.
     */
    long usedDirectMemory();
}
