/*
 * Combines class finders with OR, returning true at the first wrapped finder that matches and
 * false for an empty array. matchesNameFinder applies the same test but consults only
 * ClassNameFinder entries, so superclass and interface finders are ignored there. AllClassFinder
 * extends this to reuse the finders array.
 */
package com.bradarex.khan.agent.instrument.finder;

import com.bradarex.khan.agent.org.objectweb.asm.ClassReader;

import java.util.Arrays;

public class AnyClassFinder extends ClassFinder {
    protected ClassFinder[] finders;

    public AnyClassFinder(final ClassFinder... finders) {
        this.finders = finders;
    }


    @Override
    public boolean matchesClass(final ClassReader cr) {
        for (int i = 0; i < finders.length; i++) {
            if (finders[i].matchesClass(cr)) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesNameFinder(final ClassReader cr) {
        for (int i = 0; i < finders.length; i++) {
            ClassFinder finder = finders[i];
            if (finder instanceof ClassNameFinder) {

                if (finder.matchesClass(cr)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "AnyClassTypeFinder{" +
                "finders=" + Arrays.toString(finders) +
                '}';
    }
}
