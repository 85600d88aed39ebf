/*
 * A plain DefaultTracer with no added behavior, for calls that need only the inherited timing and
 * tree handling.
 */
package com.bradarex.khan.agent.tracers;

import com.bradarex.khan.agent.transaction.TransactionStore;

public class BasicTracer extends DefaultTracer {
  public BasicTracer(TransactionStore transactionStore, String className, String methodName, Object target, Object[] params) {
    super(transactionStore, className, methodName, target, params);
  }
}
