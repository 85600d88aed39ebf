/*
 * Carries one captured log call's level, logger name, message and stack report on top of the
 * tracer state kept by DefaultTracer, and exposes them through getMoreData and toString. Its
 * component name is always "POJO".
 */
package com.bradarex.khan.agent.tracers.logging;

import com.bradarex.khan.agent.stats.StackTraceReport;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.util.HashMap;
import java.util.Map;

public class LoggerTracer extends DefaultTracer {

    /**
     * Log level(Trace, Info, Debug...)
     */
    private String logLevel;

    /**
     * Log Message
     */
    private String logMessage;

    /**
     * Logger Name
     */
    private String logName;

    /**
     * Log Error Stack
     */
    private StackTraceReport logStack;

    /**
     * Passes all arguments unchanged to DefaultTracer; the log fields stay null until their
     * setters are called.
     */
    public LoggerTracer(TransactionStore transactionStore, String className, String methodName, Object invocationTarget, Object[] parameters) {
        super(transactionStore, className, methodName, invocationTarget, parameters);
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public StackTraceReport getLogStack() {
        return logStack;
    }

    public void setLogStack(StackTraceReport logStack) {
        this.logStack = logStack;
    }

    @Override
    public Map getMoreData() {
        Map map = new HashMap(1);

        map.put("logLevel", logLevel);
        map.put("logName", logName);
        map.put("logMsg", logMessage);
        map.put("logStack", this.logStack);

        return map;
    }

    @Override
    public String getComponentName() {
        return "POJO";
    }

    /**
     * The stack report is printed under the label "logErrorStack", through its own toString.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer("LoggerTracer{");
        sb.append("logLevel='").append(logLevel).append('\'');
        sb.append(", logName='").append(logName).append('\'');
        sb.append(", logMessage='").append(logMessage).append('\'');
        sb.append(", logErrorStack=").append(this.logStack);
        sb.append('}');
        return sb.toString();
    }
}
