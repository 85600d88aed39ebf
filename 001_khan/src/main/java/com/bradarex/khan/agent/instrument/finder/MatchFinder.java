/*
 * Marker interface with no methods, implemented by the class, method and annotation finders.
 */
package com.bradarex.khan.agent.instrument.finder;

public interface MatchFinder {
}
