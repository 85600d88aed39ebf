/*
 * Eagerly created single store named TWO, one of the two buffers MetricStoreController alternates
 * between.
 */
package com.bradarex.khan.agent.stats.store;

/**
 * Singleton
 * 
 *
 */
public final class TwoStatStore extends AbstractStatStore {

    private static volatile TwoStatStore instance = new TwoStatStore();

    public static MetricStore getInstance() {
    	return instance;
    }

    @Override
    public String getName() {
    	return "TWO";
    }
}
