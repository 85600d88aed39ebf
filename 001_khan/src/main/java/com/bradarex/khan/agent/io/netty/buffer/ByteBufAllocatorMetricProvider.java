package com.bradarex.khan.agent.io.netty.buffer;

/**
 * Implemented by allocators that expose a metric.
 */
public interface ByteBufAllocatorMetricProvider {

    /**
     * Return the {@link ByteBufAllocatorMetric}.
     */
    ByteBufAllocatorMetric metric();
}
