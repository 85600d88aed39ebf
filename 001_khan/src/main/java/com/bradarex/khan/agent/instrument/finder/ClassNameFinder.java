/*
 * Narrows ClassFinder to the class's own name: the superclass is not consulted, and a null name
 * gives false.
 */
package com.bradarex.khan.agent.instrument.finder;

import com.bradarex.khan.agent.org.objectweb.asm.ClassReader;

public class ClassNameFinder extends ClassFinder {
    public ClassNameFinder(final String className) {
        super(className);
    }

    @Override
    public boolean matchesClass(final ClassReader cr) {
        final String loadingClassName = cr.getClassName();
        if (loadingClassName != null) {
            return loadingClassName.matches(className);
        }
        return false;
    }
}
