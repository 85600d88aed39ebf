/*
 * Formats stack frames as indexed text and follows a cause chain to its innermost throwable.
 */
package com.bradarex.khan.agent.util;

public class StackTraceUtils {

    public static String format(StackTraceElement[] frames) {
        StringBuffer formattedTrace = new StringBuffer();

        int index = 0;

        for(StackTraceElement frame : frames) {
            formattedTrace.append("\n");
            // Each frame starts on a new line, for example "[0]\t\t com.x.Y. run (Y.java:42)".
            formattedTrace.append("[" + index++ + "]\t\t");
            formattedTrace.append(" " + frame.getClassName() + ".");
            formattedTrace.append(" " + frame.getMethodName() + " ");
            formattedTrace.append("(" + frame.getFileName() + ":");
            formattedTrace.append("" + frame.getLineNumber() + ")");
        }

        return formattedTrace.toString();
    }

    public static Throwable getRootCause(Throwable throwable) {
        Throwable rootCause = throwable;

        // A throwable without a cause is its own root, and a null argument throws
        // NullPointerException.
        while(rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }

        return rootCause;
    }
}
