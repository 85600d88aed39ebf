/*
 * Matches a class only when every wrapped finder matches it, stopping at the first that fails, and
 * with an empty array it matches every class. It reuses the finders array from AnyClassFinder and
 * changes only the test and the text form.
 */
package com.bradarex.khan.agent.instrument.finder;

import com.bradarex.khan.agent.org.objectweb.asm.ClassReader;

public class AllClassFinder extends AnyClassFinder {
    public AllClassFinder(ClassFinder... finders) {
        super(finders);
    }

    @Override
    public boolean matchesClass(ClassReader cr) {
        for (int i = 0; i < finders.length; i++) {
            if (!finders[i].matchesClass(cr)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String name = getClass().getName();
        sb.append(name.substring(name.lastIndexOf('.') + 1));
        sb.append("[");
        for (int i = 0; i < finders.length; i++) {
            // Each entry is followed by '&', so with any finders the text ends in "&]".
            sb.append(finders[i].toString()).append("&");
        }
        sb.append("]");
        return sb.toString();
    }
}
