/*
 * Registers a transaction with a null URL and checks that it is listed with its thread name and
 * duration.
 */
package com.bradarex.khan.agent.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ActiveTransactions 가 진행 중인 트랜잭션을 등록하고 보여준다.
 */
class ActiveTransactionsTest {

	@Test
	void transactionWithoutUrlIsListed() {
		ActiveTransactions.addTransaction(7L, "batch-1", 1000L, null);
		try {
			List list = ActiveTransactions.listActiveTransactions(1500L);

			assertEquals(1, list.size());
			ActiveTransaction tx = (ActiveTransaction) list.get(0);
			assertEquals("batch-1", tx.getThreadName());
			// The duration is the listing time minus the start: 1500 - 1000 = 500.
			assertEquals(500L, tx.getDuration());
		} finally {
			ActiveTransactions.removeTransaction(7L);
		}
	}
}
