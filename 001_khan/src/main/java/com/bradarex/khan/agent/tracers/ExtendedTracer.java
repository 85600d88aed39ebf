/*
 * Marker interface extending Tracer without adding members; FileTracer implements it.
 */
package com.bradarex.khan.agent.tracers;

public interface ExtendedTracer extends Tracer {
    
}
