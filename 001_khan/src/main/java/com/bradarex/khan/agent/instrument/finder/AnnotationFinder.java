/*
 * Matches an annotation descriptor against the regex held in description. The no-argument
 * constructor leaves description null, and subclasses such as AnyAnnotationFinder override
 * matchesAnnotation.
 */
package com.bradarex.khan.agent.instrument.finder;

public class AnnotationFinder implements MatchFinder {

    private String description;

    public AnnotationFinder() {
    }

    public AnnotationFinder(String description) {
        this.description = description;
    }

    public boolean matchesAnnotation(final String annoDesc) {
        return annoDesc.matches(description);

    }

    @Override
    public String toString() {
        return "AnnotationFinder{" +
                "description='" + description + '\'' +
                '}';
    }
}
