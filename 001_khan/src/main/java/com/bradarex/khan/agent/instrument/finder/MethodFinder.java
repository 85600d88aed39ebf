/*
 * Matches a method by name and descriptor, each given either as a literal or as a regex wrapped in
 * slashes. The constructor quotes literals and strips the slashes from regexes, so matchesMethod
 * can call String.matches on every pattern. A method matches when its name matches and at least
 * one descriptor pattern matches.
 */
package com.bradarex.khan.agent.instrument.finder;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;

import java.util.Arrays;
import java.util.regex.Pattern;

public class MethodFinder implements MatchFinder {
    private Logger2 LOG = LoggerFactory2.getLogger();
    private static final String REGEX_WRAPPER = "/.*/";
    protected String methodName;

    protected String[] descriptors;

    public MethodFinder() {
    }

    public MethodFinder(String methodName, String descriptor) {
        this(methodName, new String[]{descriptor});
    }

    public MethodFinder(String methodName, String[] descriptors) {
        if (isRegex(methodName)) {
            this.methodName = stripDelimiters(methodName);
        } else {
            this.methodName = Pattern.quote(methodName);
        }
        // The patterns go into a new array, so the caller's array is left unchanged.
        this.descriptors = new String[descriptors.length];

        for (int i = 0; i < descriptors.length; i++) {
            String desc = descriptors[i];
            if (isRegex(desc)) {
                this.descriptors[i] = stripDelimiters(desc);
            } else {
                this.descriptors[i] = Pattern.quote(desc);
            }
        }
    }

    public boolean isRegex(String method) {
        return method.matches(REGEX_WRAPPER);
    }

    public String stripDelimiters(String regex) {
        // Drops the first and last characters. isRegex needs at least two characters, so "//"
        // yields an empty pattern that matches only an empty string.
        return regex.substring(1, regex.length() - 1);
    }


    public boolean matchesMethod(final String name, final String desc) {
        // The name is checked first, and descriptors are tried only after it passes. An empty
        // descriptors array never matches.
        if (!name.matches(methodName)) {
            return false;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("Method name find..." + name + "/" + desc);
        }
        for (int i = 0; i < descriptors.length; i++) {
            String descriptor = descriptors[i];
            // Null entries are skipped rather than matched.
            if (descriptor == null) {
                continue;
            }
            if (desc.matches(descriptor)) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("MethodFinder Found : name=" + name + ",desc=" + desc + ", methodName=" + methodName + ", desc=" + descriptors);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String name = getClass().getName();
        sb.append(name.substring(name.lastIndexOf('.') + 1));
        sb.append("[").append(methodName).append(" ").append(Arrays.asList(descriptors)).append("]");
        return sb.toString();
    }

}
