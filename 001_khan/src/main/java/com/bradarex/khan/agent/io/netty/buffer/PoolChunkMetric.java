package com.bradarex.khan.agent.io.netty.buffer;

/**
 * Metrics for a chunk.
 */
public interface PoolChunkMetric {

    /**
     * Return the current usage of the chunk.
     */
    int usage();

    /**
     * Return the size of the chunk.
     */
    int chunkSize();

    /**
     * Return the number of free bytes in the chunk.
     */
    int freeBytes();
}
