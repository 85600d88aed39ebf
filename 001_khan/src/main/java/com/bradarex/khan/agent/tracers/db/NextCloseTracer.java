/*
 * Traces a JDBC result-set step with a fetch size and an elapsed-millisecond value supplied by the
 * caller. getMoreData exposes them only when the intercepted method name is next-close.
 */
package com.bradarex.khan.agent.tracers.db;

import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.ExtendedTracer;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.util.HashMap;
import java.util.Map;

public class NextCloseTracer extends DefaultTracer implements ExtendedTracer {

    /**
     * These are boxed so they can go into the raw map, and the constructor sets both from
     * primitives.
     */
    private Integer fetchSize = null;
    private Long elapsedMillis = null;

    public NextCloseTracer(TransactionStore transactionStore, String className, String methodName,
                           Object target, Object[] args, int fetchSize, long elapsedMillis) {

        super(transactionStore, className, methodName, target, args);
        this.fetchSize = fetchSize;
        this.elapsedMillis = elapsedMillis;

    }

    @Override
    public String getComponentName() {
        return "JDBC";
    }

    @Override
    public Map getMoreData() {
        // Any other method name returns null, not an empty map.
        if ("next-close".equals(interceptedMethodName)) {
            HashMap map = new HashMap();
            map.put("fetch", fetchSize);
            map.put("gab", elapsedMillis);

            // The transaction id is added only when the current thread's transaction book has a
            // root tracer.
            final RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
            if (rootTracer != null) {
                map.put("tid", rootTracer.getTransactionId());
            }

            return map;
        } else {
            return null;
        }
    }

}
