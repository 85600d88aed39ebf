/*
 * Double-buffers metric collection between the ONE and TWO store singletons. getActiveStore
 * returns the current store, and switchStore makes the other one current and returns the one just
 * replaced, which the dispatcher reads and clears.
 */
package com.bradarex.khan.agent.stats.store;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;

public class MetricStoreController {
	private static Logger2 LOG = LoggerFactory2.getLogger();
	
    private static volatile MetricStore activeStore = OneStatStore.getInstance();

    public static MetricStore switchStore() {
	MetricStore oldStore = activeStore;

	// Any store not named ONE, TWO included, is replaced by ONE.
	if ("ONE".equals(activeStore.getName())) {
	    activeStore = TwoStatStore.getInstance();
	} else {
	    activeStore = OneStatStore.getInstance();
	}
	
	if(LOG.isDebugEnabled()) LOG.debug("[MetricStoreController] Active MetricStore changed : " + oldStore.getName() + " ==> " + activeStore.getName());

	return oldStore;
    }

    public static MetricStore getActiveStore() {
	return activeStore;
    }

    public static MetricStore[] getAllStores() {
	MetricStore[] metricStores = new MetricStore[2];
	metricStores[0] = OneStatStore.getInstance();
	metricStores[1] = TwoStatStore.getInstance();
	return metricStores;
    }
}
