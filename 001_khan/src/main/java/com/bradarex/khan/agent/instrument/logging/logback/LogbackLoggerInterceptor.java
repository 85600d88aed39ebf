/*
 * Turns each call to the Logback classic Logger's buildLoggingEventAndAppend into a LoggerTracer
 * that carries the level, the formatted message, the root-cause stack and the logger name.
 * createTracer reads the six positional arguments and drops the event unless the agent config
 * traces its level. It also pushes the message onto the current root tracer as an exception entry.
 * Any failure inside is logged and yields null.
 */
package com.bradarex.khan.agent.instrument.logging.logback;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.AnyMethodFinder;
import com.bradarex.khan.agent.instrument.finder.ClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.AbstractInterceptor;
import com.bradarex.khan.agent.stats.StackTraceReport;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.logging.LoggerTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.StackTraceUtils;
import com.bradarex.khan.agent.util.StringUtils;

import java.util.regex.Matcher;

public class LogbackLoggerInterceptor extends AbstractInterceptor {

    public LogbackLoggerInterceptor() {
        super(LogbackLoggerInterceptor.class.getName(),
                // Class Conditional
                new AnyClassFinder(
                        new ClassFinder("ch/qos/logback/classic/Logger")
                ),
                
                // scope
                null,
                
                // method conditional
                new AnyMethodFinder(
                        new MethodFinder("buildLoggingEventAndAppend", "/.*/")
                )
        );
    }
    
    @Override
    public String getComponentName() {
        return "POJO";
    }

    /**
     * Arguments are read by position, so the indexes used below hold only for the six-argument
     * form checked first.
     */
    @Override
    public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object thiz, Object[] args) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("[LogbackLoggerInterceptor] ********************* " + methodName + "() called");
        }

        try {
            String loglevel = "";
            Object logmsg = null;
            Object logstack = null;
            
            Object logname = null;
            
            // buildLoggingEventAndAppend(fqcn, marker, level, message, args, throwable);
            
            if (args.length != 6) {
                // Calls of any other arity get no tracer, because the indexes below depend on that
                // exact argument order.
                return null;
            }
            
            // The tracer is built before the level check and is discarded if the level is filtered
            // out.
            LoggerTracer tracer = new LoggerTracer(transactionStore, className, methodName, thiz, args);
            if (args[2] != null) {
                // The level's name is read by reflection from its levelStr field; with a null
                // level, loglevel stays "" and that empty string is what isTraceLogLevel receives.
                loglevel = (String) args[2].getClass().getDeclaredField("levelStr").get(args[2]);
            }

            KhanAgent agent = KhanAgent.getInstance();
            if (!agent.agentConfig.isTraceLogLevel(loglevel)) {
                return null;
            }
            tracer.setLogLevel(loglevel);

            if (args[3] != null) {
                // A message that is not a String fails this cast, and the outer catch turns the
                // ClassCastException into a null result.
                logmsg = (String)args[3];

                try {
                    // substitute params to log message.
                    String logmsgString = (String) logmsg;
                    if (logmsgString != null && logmsgString.contains("{}") && args[4] != null) {
                        Object[] logparams = (Object[]) args[4];
                        for (Object param : logparams) {
                            // Each parameter replaces the first remaining "{}" in turn, and
                            // quoteReplacement keeps any $ or \ in a value literal. For example,
                            // "user {} took {}" with params ["bob", 12] becomes "user bob took
                            // 12"; extra params find no "{}" and change nothing, and extra "{}"
                            // stay as written.
                            logmsgString = logmsgString.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(param)));
                            // logmsg is updated after every replacement, so if a later step
                            // throws, the text substituted so far is still kept.
                            logmsg = logmsgString;
                        }
                    }
                } catch (Exception e) {
                    // ignore substitute exception
                }
                tracer.setLogMessage((String) logmsg);

                RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
                if (rootTracer != null) {
                    // Every message that passed the level filter is also recorded on the current
                    // root tracer through addException.
                    rootTracer.addException((String) logmsg);
                }
            }
            if (args[5] != null) {
                // stackTrace
                Throwable t = (Throwable) args[5];
                // Only the innermost cause's frames, as found by StackTraceUtils.getRootCause, go
                // into the report.
                logstack = new StackTraceReport(StackTraceUtils.getRootCause(t).getStackTrace());
                tracer.setLogStack((StackTraceReport) logstack);
            }

            // logName
            logname = (String) thiz.getClass().getMethod("getName").invoke(thiz);
            // The logger name comes from a reflective getName() call on the logger, and an empty
            // name leaves the tracer's name unset.
            if (!StringUtils.isEmptyString((String) logname)) {
                tracer.setLogName((String) logname);
            }

            return tracer;
        } catch (Throwable t) {
            // Any Throwable, including reflection and cast failures, is caught, logged and turned
            // into a null result.
            if (LOG.isErrorEnabled()) {
                LOG.error("Logback : Unable to capture throwable", t);
            }
        }
        
        return null;
    }
}
