/*
 * Reuses PojoInterceptor's matching, narrowed to the agent's own TraceMethod annotation, so
 * application code can opt individual methods into tracing.
 */
package com.bradarex.khan.agent.instrument.interceptor.trace;

import com.bradarex.khan.agent.instrument.finder.AnnotationFinder;
import com.bradarex.khan.agent.instrument.finder.AnyAnnotationFinder;
import com.bradarex.khan.agent.instrument.interceptor.PojoInterceptor;

/**
 * Interceptor for methods annotated with TraceMethod.
 */
public class TraceMethodAnnotationInterceptor extends PojoInterceptor {

    public TraceMethodAnnotationInterceptor(String name) {
        super(name);

        // Set after super(name) so it overrides the inherited matcher field. The label below ends
        // with a space, like the Spring mapping variant.
        this.annotationMatcher = new AnyAnnotationFinder(
                // method
                new AnnotationFinder("Lcom/bradarex/khan/agent/instrument/TraceMethod;")
        );

        this.setAnnotation("@TraceMethod ");
    }

}
