package com.bradarex.khan.agent.io.netty.buffer;

/**
 * Metrics for a sub-page.
 */
public interface PoolSubpageMetric {

    /**
     * Return the maximum number of elements of the sub-page.
     */
    int maxNumElements();

    /**
     * Return the number of available elements.
     */
    int numAvailable();

    /**
     * Return the size of the elements.
     */
    int elementSize();

    /**
     * Return the size of this page.
     */
    int pageSize();
}
