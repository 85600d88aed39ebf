/*
 * Combines annotation finders with OR. It asks each wrapped finder in array order and returns true
 * at the first match, or false when none match or the array is empty. The inherited description
 * stays null because only the implicit no-argument super constructor runs.
 */
package com.bradarex.khan.agent.instrument.finder;

public class AnyAnnotationFinder extends AnnotationFinder {

    protected AnnotationFinder[] finders;

    public AnyAnnotationFinder(final AnnotationFinder... finders) {
        this.finders = finders;
    }

    @Override
    public boolean matchesAnnotation(final String annotationDesc) {
        for (int i = 0; i < finders.length; i++) {
            if (finders[i].matchesAnnotation(annotationDesc)) {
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
        for (AnnotationFinder finder : finders) {
            sb.append(finder.toString()).append("|");
        }
        sb.append("]");
        return sb.toString();
    }
}
