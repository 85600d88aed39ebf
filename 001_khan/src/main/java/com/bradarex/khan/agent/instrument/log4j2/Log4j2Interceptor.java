/*
 * Captures Log4j 2 log events by matching tryLogMessage on
 * org/apache/logging/log4j/spi/AbstractLogger and building a LoggerTracer from its arguments. The
 * positions of level, message and throwable depend on the argument count. The level is then
 * filtered by the agent config, and the formatted message is recorded and also added to the root
 * tracer. The root cause's stack and the logger name are attached last, and any failure yields
 * null.
 */
package com.bradarex.khan.agent.instrument.log4j2;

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
 * Log4j2 Interceptor
 */
public class Log4j2Interceptor extends AbstractInterceptor {

    public Log4j2Interceptor() {
        super(Log4j2Interceptor.class.getName(),
                new AnyClassFinder(new ClassFinder[]{
                        new ClassFinder("org/apache/logging/log4j/spi/AbstractLogger")
                }),
                null,
                new AnyMethodFinder(new MethodFinder[]{
                        new MethodFinder("tryLogMessage", "/.*/")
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
            LOG.debug("[Log4j2Interceptor] ********************* Error " + methodName + "() called");
        }

        try {
            if (args.length < 5) {
                return null;
            }

            // These default positions hold for five or more arguments, so with five the level is
            // args[1], the message args[3] and the throwable args[4]. A seven-argument call would
            // use the same positions.
            int loglevel = 1;
            int logmsg = 3;
            int logerr = 4;

            if (args.length == 6) {            // six-argument variant: indices shift by one
                loglevel = 2;
                logmsg = 4;
                logerr = 5;
            }

            LoggerTracer tracer = new LoggerTracer(ts, className, methodName, object, args);

            // The level's name() gives the string checked against the config. A null level throws
            // here and is caught below, so the call is not traced.
            String level = (String) args[loglevel].getClass().getMethod("name").invoke(args[loglevel]);

            KhanAgent.getInstance();
            if (!KhanAgent.agentConfig.isTraceLogLevel(level)) {
                return null;
            } else {
                tracer.setLogLevel(level);
            }

            if (args[logmsg] != null) {
                // getFormattedMessage is looked up on the message object's runtime class, so the
                // recorded text is the message with its parameters filled in.
                Method getFormattedMessage = args[logmsg].getClass().getMethod("getFormattedMessage");
                String msg = (String) getFormattedMessage.invoke(args[logmsg]);
                tracer.setLogMessage(msg);

                // The message is added to the root tracer's exceptions for any level that passed
                // the config filter.
                RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
                if (rootTracer != null) {
                    rootTracer.addException(msg);
                }
            }
            if (args[logerr] != null) {
                Throwable error = (Throwable) args[logerr];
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
                LOG.error("Log4j2 : Unable to capture throwable", t);
            }
            return null;
        }
    }
}
