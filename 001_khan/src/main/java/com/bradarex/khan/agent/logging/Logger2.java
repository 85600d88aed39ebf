package com.bradarex.khan.agent.logging;

import com.bradarex.khan.agent.org.pmw.tinylog.LogEntryForwarder;
import com.bradarex.khan.agent.org.pmw.tinylog.Logger;
import com.bradarex.khan.agent.org.pmw.tinylog.Level;

/**
 * Agent logger on the relocated tinylog. Every call forwards with one extra stack frame, so the
 * log line names the class that called Logger2, not Logger2 itself.
 */
public class Logger2 {

    private static final int DEPTH = 1;

    Logger2() {
    }

    private static boolean isEnabled(Level level) {
        return Logger.getLevel().ordinal() <= level.ordinal();
    }

    public boolean isTraceEnabled() {
        return isEnabled(Level.TRACE);
    }

    public boolean isDebugEnabled() {
        return isEnabled(Level.DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabled(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return isEnabled(Level.WARNING);
    }

    public boolean isErrorEnabled() {
        return isEnabled(Level.ERROR);
    }

    // A plain message is written as is, so braces in it are not read as placeholders.
    public void trace(String msg) {
        LogEntryForwarder.forward(DEPTH, Level.TRACE, (Object) msg);
    }

    public void debug(String msg) {
        LogEntryForwarder.forward(DEPTH, Level.DEBUG, (Object) msg);
    }

    public void info(String msg) {
        LogEntryForwarder.forward(DEPTH, Level.INFO, (Object) msg);
    }

    public void warn(String msg) {
        LogEntryForwarder.forward(DEPTH, Level.WARNING, (Object) msg);
    }

    public void error(String msg) {
        LogEntryForwarder.forward(DEPTH, Level.ERROR, (Object) msg);
    }

    public void debug(String msg, Throwable t) {
        LogEntryForwarder.forward(DEPTH, Level.DEBUG, t, msg);
    }

    public void warn(String msg, Throwable t) {
        LogEntryForwarder.forward(DEPTH, Level.WARNING, t, msg);
    }

    public void error(String msg, Throwable t) {
        LogEntryForwarder.forward(DEPTH, Level.ERROR, t, msg);
    }

    // "{}" placeholders take the arguments in order. A trailing Throwable is logged as the
    // exception, as in "session getter error. key: {}", key, e.
    public void trace(String format, Object... args) {
        log(Level.TRACE, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.ERROR, format, args);
    }

    private static void log(Level level, String format, Object[] args) {
        Throwable t = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 0, rest, 0, rest.length);
            args = rest;
        }
        // one more frame: the public method above
        LogEntryForwarder.forward(DEPTH + 1, level, t, format, args);
    }
}
