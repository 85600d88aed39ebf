/*
 * Captures Log4j 1.x log events by matching forcedLog on org/apache/log4j/Category and turning
 * each four-argument call into a LoggerTracer. The level comes from args[1], the message from
 * args[2], the throwable from args[3] and the logger name from the target's getName, all read
 * reflectively. Events at a level the agent config does not trace yield null. Each recorded
 * message is also added to the root tracer through addException.
 */
package com.bradarex.khan.agent.instrument.log4j;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.util.StackTraceUtils;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.logging.LoggerTracer;
import com.bradarex.khan.agent.stats.StackTraceReport;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.lang.reflect.Method;

/**
 * Log4j Interceptor
 */
public class Log4jInterceptor extends AbstractInterceptor {

    public Log4jInterceptor() {
        super(Log4jInterceptor.class.getName(),
                new AnyClassFinder(new ClassFinder[]{
                        new ClassFinder("org/apache/log4j/Category")
                }),
                null,
                new AnyMethodFinder(new MethodFinder[]{
                        new MethodFinder("forcedLog", "/.*/"),
                })
        );
    }

    @Override
    public String getComponentName() {
        return "POJO";
    }

    @Override
    public Tracer createTracer(TransactionStore ts, String className, String methodName, Object object, Object[] args) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("[Log4jInterceptor] ********************* Error " + methodName + "() called");
        }

        try {
            // Only the four-argument form is handled; other overloads are not traced.
            if (args.length != 4) {
                return null;
            }

            LoggerTracer tracer = new LoggerTracer(ts, className, methodName, object, args);

            // A null level stays the empty string, and the config check below decides whether that
            // is traced.
            String level = "";
            if (args[1] != null) {
                Method toString = args[1].getClass().getMethod("toString");
                level = (String) toString.invoke(args[1]);
            }

            // getInstance is called before the static agentConfig is read; its result is
            // discarded.
            KhanAgent.getInstance();
            if (!KhanAgent.agentConfig.isTraceLogLevel(level)) {
                return null;
            } else {
                tracer.setLogLevel(level);
            }

            if (args[2] != null) {
                // A message that is not a String, such as an exception passed as the message, is
                // recorded as its string form.
                String msg = String.valueOf(args[2]);
                tracer.setLogMessage(msg);

                // A missing root tracer does not stop the event from being traced; only the
                // addException step is skipped.
                RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
                if (rootTracer != null) {
                    rootTracer.addException(msg);
                }
            }
            if (args[3] != null) {
                Throwable error = (Throwable) args[3];
                // The stack recorded is that of the root cause, not of the throwable passed in.
                tracer.setLogStack(new StackTraceReport(StackTraceUtils.getRootCause(error).getStackTrace()));
            }

            Method getName = object.getClass().getMethod("getName");
            String logname = (String) getName.invoke(object);
            if (!StringUtils.isEmptyString(logname)) {
                tracer.setLogName(logname);
            }

            return tracer;
        } catch (Throwable t) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Log4j : Unable to capture throwable", t);
            }
            return null;
        }
    }
}
