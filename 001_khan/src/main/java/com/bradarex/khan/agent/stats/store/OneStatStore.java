/*
 * Eagerly created single store named ONE, one of the two buffers MetricStoreController alternates
 * between.
 */
package com.bradarex.khan.agent.stats.store;

/**
 * Singleton
 * 
 *
 */
public final class OneStatStore extends AbstractStatStore {

    private static volatile OneStatStore instance = new OneStatStore();

    public static MetricStore getInstance() {
    	return instance;
    }

    @Override
    public String getName() {
    	return "ONE";
    }
}
