/*
 * Turns an interceptor key and call details into a tracer, and converts a DefaultTracer into a
 * BackgroundTracer root.
 */
package com.bradarex.khan.agent.tracers;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.instrument.InterceptorFactory;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.instrument.interceptor.Interceptor;
import com.bradarex.khan.agent.tracers.background.BackgroundTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class TracerProcessor {

  private Logger2 LOG = LoggerFactory2.getLogger();

  public Tracer createTracer(TransactionStore transactionStore, String interceptorKey, String className, String methodName, Object object,
      Object[] args) {
    Tracer tracer = null;
    try {
      // Looks up by key first, then by class name. A tracer is built only when the interceptor is
      // an AbstractInterceptor; any other or missing interceptor yields null.
      Interceptor interceptor = InterceptorFactory.getInterceptor(interceptorKey);
      if (interceptor == null) {
        interceptor = InterceptorFactory.findInterceptor(className);
      }
      if (interceptor instanceof AbstractInterceptor) {
        tracer = ((AbstractInterceptor) interceptor).createTracer(transactionStore, className, methodName, object, args);
      }

      if (tracer != null) {
        // The tracer takes the interceptor's component name, replacing the POJO default.
        tracer.setComponentName(interceptor.getComponentName());
      }
    } catch (Exception e) {
      // Failures are logged and swallowed, so callers get null rather than an exception.
      if (LOG.isWarnEnabled()) {
        LOG.warn("[TracerProcessor] Exception while creating tracer=" + interceptorKey);
        LOG.warn("", e);
      }
    }

    return tracer;
  }

  public BackgroundTracer newRootTracer(DefaultTracer tracer) {
    // Delegates the conversion to BackgroundTracer.fromTracer.
    return BackgroundTracer.fromTracer(tracer);
  }
}
