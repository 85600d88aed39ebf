/*
 * Intercepts WebLogic's ErrorManager.handleException to copy the exception into the current
 * transaction's root tracer instead of starting a tracer of its own. createTracer always returns
 * null, and its only effect is to set the error message and stack when a root tracer exists.
 */
package com.bradarex.khan.agent.instrument.interceptor.servlet.weblogic;

import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StackTraceUtils;

public class WebLogicErrorInterceptor extends AbstractInterceptor{

	public WebLogicErrorInterceptor() {
		super(WebLogicErrorInterceptor.class.getName(),

            new ClassFinder("weblogic/servlet/internal/ErrorManager"),

            null,

            new AnyMethodFinder(
                    new MethodFinder("handleException", "(Lweblogic/servlet/internal/ServletRequestImpl;Lweblogic/servlet/internal/ServletResponseImpl;Ljava/lang/Throwable;)V")
            ));
	}

	public String getComponentName() {
		return "JSP";
	}

	@Override
	public Tracer createTracer(TransactionStore store, String className, String methodName, Object target, Object[] args) {

		if(LOG.isDebugEnabled()) {
			LOG.debug("[WebLogicErrorInterceptor] ****************** Error " + methodName + "() called");
		}

		// A null third argument, or one that is not a Throwable, throws inside this block. The
		// exception is swallowed and logged only at debug level, so none leaves createTracer.
		try {

			// third argument of handleException is the Throwable
			Throwable throwable = (Throwable)args[2];

			RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
			if(rootTracer != null) {
				rootTracer.setErrorMessage(throwable.getMessage());
				// The message and the stack can come from different throwables: the message is
				// from the one passed in, and the frames are from whatever
				// StackTraceUtils.getRootCause returns for it.
				rootTracer.setErrorStack(StackTraceUtils.getRootCause(throwable).getStackTrace());
			}
		} catch (Throwable e) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("Tomcat StandardHostValve : Unable to capture throwable", e);
			}
		}

		return null;
	}
}
