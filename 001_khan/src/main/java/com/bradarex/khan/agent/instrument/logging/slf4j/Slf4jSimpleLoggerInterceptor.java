/*
 * Turns calls to SLF4J's SimpleLogger log method into LoggerTracers. createTracer maps the numeric
 * level to a name and drops the event unless the agent config traces that level. It then stores
 * the message as given, records it on the current root tracer and keeps the root cause's stack
 * frames. No logger name is captured.
 */
package com.bradarex.khan.agent.instrument.logging.slf4j;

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

public class Slf4jSimpleLoggerInterceptor extends AbstractInterceptor {

    public Slf4jSimpleLoggerInterceptor() {
        super(Slf4jSimpleLoggerInterceptor.class.getName(),
                // Class Conditional
                new AnyClassFinder(
                        new ClassFinder("org/slf4j/impl/SimpleLogger")
                ),
                
                // scope
                null,
                
                // method conditional
                new AnyMethodFinder(
                        new MethodFinder("log", "/.*/")
                )
        );
    }
    
    @Override
    public String getComponentName() {
        return "POJO";
    }

    /**
     * Returns null for any other arity, for a filtered level, or on any failure.
     */
    @Override
    public Tracer createTracer(TransactionStore transactionStore, String className, String methodName, Object thiz, Object[] args) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("[Slf4jSimpleLoggerInterceptor] ********************* " + methodName + "() called");
        }

        try {
            String loglevel = null;
            Object logmsg = null;
            Object logstack = null;
            
            // log(int level, String message, Throwable t)
            if (args.length != 3) {
                // Only the three-argument log(level, message, throwable) form is traced.
                return null;
            }
            
            LoggerTracer tracer = new LoggerTracer(transactionStore, className, methodName, thiz, args);

            // 0  TRACE
            // 10 DEBUG
            // 20 INFO
            // 30 WARN
            // 40 ERROR
            switch((int) args[0]) {
                // The (int) cast unboxes the boxed level; a null level would throw here and be
                // caught below. A value outside the five cases leaves loglevel null when it
                // reaches isTraceLogLevel.
                case 0 :
                    loglevel = "TRACE";
                    break;
                case 10 :
                    loglevel = "DEBUG";
                    break;
                case 20 :
                    loglevel = "INFO";
                    break;
                case 30 :
                    loglevel = "WARN";
                    break;
                case 40 :
                    loglevel = "ERROR";
                    break;
            }

            KhanAgent agent = KhanAgent.getInstance();
            if(!agent.agentConfig.isTraceLogLevel(loglevel)) {
                return null;
            }
            tracer.setLogLevel(loglevel);

            if (args[1] != null) {
                // The message is stored as passed, with no "{}" substitution, unlike the Logback
                // interceptor.
                logmsg = (String) args[1];
                tracer.setLogMessage((String) logmsg);

                RootTracer rootTracer = TransactionStore.TRANSACTION_BOOK.get().rootTracer;
                if (rootTracer != null) {
                    // A message that passed the level filter is also recorded as an exception
                    // entry on the current root tracer.
                    rootTracer.addException((String) logmsg);
                }
            }
            if (args[2] != null) {
                // stackTrace
                Throwable t = (Throwable) args[2];
                // Only the root cause's frames are kept in the report.
                logstack = new StackTraceReport(StackTraceUtils.getRootCause(t).getStackTrace());
                tracer.setLogStack((StackTraceReport) logstack);
            }

            // SimpleLogger's name is not read, so the tracer gets an empty name.
            tracer.setLogName("");

            return tracer;
        } catch (Throwable t) {
            if (LOG.isErrorEnabled()) {
                // Failures are logged, printed to standard error and turned into a null result.
                LOG.error("Log4j : Unable to capture throwable", t);
            }
            t.printStackTrace();
        }
        
        return null;
    }

}
