/*
 * Combines method finders with OR: a name and descriptor match when any wrapped finder accepts
 * them, checked in array order with an early return. The inherited methodName and descriptors stay
 * null because only the no-argument MethodFinder constructor runs, so matching depends on this
 * override.
 */
package com.bradarex.khan.agent.instrument.finder;

public class AnyMethodFinder extends MethodFinder {

    protected MethodFinder[] finders;

    public AnyMethodFinder(final MethodFinder... finders) {
        this.finders = finders;
    }

    @Override
    public boolean matchesMethod(final String name, final String desc) {
        for (int i = 0; i < finders.length; i++) {
            if (finders[i].matchesMethod(name, desc)) {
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
        sb.append("[");
        for (MethodFinder finder : finders) {
            sb.append(finder.toString()).append("|");
        }
        sb.append("]");
        return sb.toString();
    }

}
