/*
 * Holds one trace store and one time store; getInstance returns TRANSACTION_STORES when set,
 * otherwise a new holder. Both store classes keep entries in static maps, so holders share them.
 */
package com.bradarex.khan.agent.transaction;

public class TransactionStores {
	private static TransactionStores TRANSACTION_STORES;
	private TransactionTraceStore traceStore;
	private TransactionTimeStore timeStore;

	private TransactionStores() {
		this.traceStore = new TransactionTraceStore();
		this.timeStore = new TransactionTimeStore();
	}

	public static TransactionStores getInstance() {
		return TRANSACTION_STORES == null ? new TransactionStores() : TRANSACTION_STORES;
	}

	public TransactionTraceStore getTraceStore() {
		return traceStore;
	}

	public TransactionTimeStore getTimeStore() {
		return timeStore;
	}
}
