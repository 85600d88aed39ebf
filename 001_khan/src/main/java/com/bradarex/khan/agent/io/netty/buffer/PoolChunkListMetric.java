package com.bradarex.khan.agent.io.netty.buffer;

/**
 * Metrics for a list of chunks.
 */
public interface PoolChunkListMetric extends Iterable<PoolChunkMetric> {

    /**
     * Return the minimum usage of the chunk list.
     */
    int minUsage();

    /**
     * Return the maximum usage of the chunk list.
     */
    int maxUsage();
}
