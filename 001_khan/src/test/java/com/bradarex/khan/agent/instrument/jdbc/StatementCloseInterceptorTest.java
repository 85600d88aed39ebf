/*
 * Registers a prepared query for a statement in QueryHolder, then runs StatementCloseInterceptor
 * on clearBatch and after that on close: the query must survive the first call and be gone after
 * the second.
 */
package com.bradarex.khan.agent.instrument.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradarex.khan.agent.tracers.db.QueryHolder;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * StatementCloseInterceptor 가 clearBatch 와 close 에서 QueryHolder 의 기록을 지운다.
 */
class StatementCloseInterceptorTest {

	@Test
	void preparedQueryStaysAfterClearBatchAndGoesOnClose() {
		// A dynamic proxy that answers null to every call gives a PreparedStatement object with no
		// driver behind it, usable as the QueryHolder key.
		PreparedStatement statement = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { PreparedStatement.class }, (proxy, method, args) -> null);
		QueryHolder.registerPreparedQuery(statement, "INSERT INTO t VALUES (?)");
		StatementCloseInterceptor interceptor = new StatementCloseInterceptor();

		interceptor.createTracer(null, "Statement", "clearBatch", statement, new Object[0]);
		assertEquals("INSERT INTO t VALUES (?)", QueryHolder.getPreparedQuery(statement));

		interceptor.createTracer(null, "Statement", "close", statement, new Object[0]);
		assertNull(QueryHolder.getPreparedQuery(statement));
	}
}
