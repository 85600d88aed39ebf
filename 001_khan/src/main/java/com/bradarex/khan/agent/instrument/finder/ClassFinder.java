/*
 * Tests a class read by ASM against the regex in className, using the internal slash-separated
 * names that ClassReader returns. A class matches when its own name or its direct superclass name
 * matches the whole expression. Deeper ancestors and interfaces are not checked. Subclasses
 * override matchesClass to change the test, and the combining finders hold arrays of these.
 */
package com.bradarex.khan.agent.instrument.finder;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.org.objectweb.asm.ClassReader;

public class ClassFinder implements MatchFinder {

    private Logger2 LOG = LoggerFactory2.getLogger();
    protected String className;

    public ClassFinder() {
    }

    public ClassFinder(final String className) {
        this.className = className;
    }

    public boolean matchesClass(final ClassReader cr) {
        final String loadingClassName = cr.getClassName();
        // Trace output is written only for class names with this prefix, not for every class
        // checked.
        if (loadingClassName.startsWith("weblogic/servlet/internal/WebAppServletContext")) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("loadingClassName: " + loadingClassName);
                LOG.trace("className: " + className);
            }
        }
        // String.matches needs the whole name to match. For example, "java/net/Socket" matches
        // itself but not "java/net/SocketImpl" unless the expression ends with ".*".
        if (loadingClassName.matches(className)) {
            return true;
        } else {
            final String superClassName = cr.getSuperName();
            // java/lang/Object and module-info have no superclass.
            boolean match = superClassName != null && superClassName.matches(className);
            if (LOG.isTraceEnabled()) {
                if (loadingClassName.startsWith("weblogic/servlet/internal/WebAppServletContext")) {
                    LOG.trace("superClassName / match: " + superClassName + "/" + match);
                }
            }
            return match;
        }

    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String name = getClass().getName();
        sb.append(name.substring(name.lastIndexOf('.') + 1));
        sb.append("[").append(className).append("]");
        return sb.toString();
    }
}
