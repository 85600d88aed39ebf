/*
 * Records the failure behind an Apache CXF service fault on the current transaction's root tracer.
 * The constructor selects AbstractInvoker.createFault by its exact descriptor. Only the
 * four-argument overload taking a Throwable, a Method, a List and a boolean is matched. When that
 * method is entered, createTracer reads the Throwable argument and copies its message onto the
 * root tracer held in the thread's TransactionStore.TRANSACTION_BOOK. It also copies the stack of
 * the Throwable's root cause. It then returns no tracer of its own.
 */
package com.bradarex.khan.agent.instrument.interceptor.cxf;

import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StackTraceUtils;

/**
 * CXF 서비스 호출 중 발생한 오류를 root tracer 에 기록한다.
 */
public class CxfErrorInterceptor extends AbstractInterceptor {
    public CxfErrorInterceptor() {
        super(CxfErrorInterceptor.class.getName(),
				new AnyClassFinder(
						new ClassFinder("org/apache/cxf/service/invoker/AbstractInvoker")
						),
				null, new AnyMethodFinder(
						new MethodFinder("createFault", "(Ljava/lang/Throwable;Ljava/lang/reflect/Method;Ljava/util/List;Z)Lorg/apache/cxf/interceptor/Fault;")));
    }

    @Override
    public String getComponentName() {
        return "HTTP";
    }

	@Override
	public Tracer createTracer(TransactionStore transactionStore, String classShortName, String methodName, Object object, Object[] parameters) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("[CXFErrorInterceptor] ********************* Error " + methodName + "() called");
		}

		try {
			// Index 0 holds the Throwable, because the matched descriptor's first argument type is
			// java/lang/Throwable.
			Throwable faultOccurred = (Throwable) parameters[0];
			if (faultOccurred != null) {
				
				if (LOG.isDebugEnabled()) {
					LOG.debug("[CXFErrorInterceptor] ********************* message" + faultOccurred.getMessage());
				}

				RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
				// With no root tracer on this thread there is nowhere to record the error, so the
				// fault is skipped.
				if (rootTracer != null) {
					if (faultOccurred.getMessage() != null) {
						rootTracer.setErrorMessage(faultOccurred.getMessage());
					}
					Throwable root = StackTraceUtils.getRootCause(faultOccurred);

					// The stack comes from the deepest cause, while the message above comes from
					// the outer throwable.
					rootTracer.setErrorStack(root.getStackTrace());
				}
			}
		} catch (Throwable e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("CXF  : Unable to capture throwable", e);
			}
		}

		return null;
	}
}
