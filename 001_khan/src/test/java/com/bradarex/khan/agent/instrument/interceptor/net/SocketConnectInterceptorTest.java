/*
 * Checks that SocketConnectInterceptor.createTracer returns null for a connect call with a null
 * address when no transaction is running.
 */
package com.bradarex.khan.agent.instrument.interceptor.net;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradarex.khan.agent.transaction.TransactionStore;

import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * SocketConnectInterceptor 는 트랜잭션 밖의 연결에 tracer 를 만들지 않는다.
 */
class SocketConnectInterceptorTest {

	@AfterEach
	void clearStore() {
		TransactionStore.TRANSACTION_BOOK.remove();
	}

	@Test
	void nullAddressOutsideATransactionGetsNoTracer() throws Exception {
		try (Socket socket = new Socket()) {
			// The arguments follow Socket.connect(address, timeout): a null address and a zero
			// timeout.
			assertNull(new SocketConnectInterceptor().createTracer(TransactionStore.TRANSACTION_BOOK.get(), "java/net/Socket", "connect",
					socket, new Object[] { null, 0 }));
		}
	}
}
