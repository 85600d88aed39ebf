/*
 * A DefaultTracer that also carries the ExtendedTracer type; it adds no behavior, so all timing,
 * error and tree handling is inherited.
 */
package com.bradarex.khan.agent.tracers;

import com.bradarex.khan.agent.transaction.TransactionStore;

public class InvocationTracer extends DefaultTracer implements ExtendedTracer {

  public InvocationTracer(TransactionStore transactionStore, String className, String methodName, Object target, Object[] params) {
    super(transactionStore, className, methodName, target, params);
  }
}
