/*
 * Matches classes whose directly declared interfaces contain className as an exact string, not a
 * regex. A class whose own name matches the expression, such as the interface itself, is rejected
 * first.
 */
package com.bradarex.khan.agent.instrument.finder;

import com.bradarex.khan.agent.org.objectweb.asm.ClassReader;

import java.util.Arrays;

public class InterfaceFinder extends ClassFinder {
    public InterfaceFinder(final String className) {
        super(className);
    }

    @Override
    public boolean matchesClass(final ClassReader cr) {
        if (matchesClassName(cr.getClassName())) {
            return false;
        }

        return Arrays.asList(cr.getInterfaces()).contains(className);
    }

    public boolean matchesClassName(final String className) {
        return className.matches(this.className);
    }
}
