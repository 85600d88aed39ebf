/*
 * Selects methods annotated with javax.ws.rs.POST for the POJO interceptor and passes the label
 * "@POST ", trailing space included, to setAnnotation.
 */
package com.bradarex.khan.agent.instrument.jaxrs;

import com.bradarex.khan.agent.instrument.finder.AnyAnnotationFinder;
import com.bradarex.khan.agent.instrument.finder.AnnotationFinder;
import com.bradarex.khan.agent.instrument.interceptor.PojoInterceptor;

public class PostMethodAnnotation extends PojoInterceptor {
    public PostMethodAnnotation(String interceptorName) {
        super(interceptorName);

        // Assigned after super returns, replacing any matcher the parent set.
        this.annotationMatcher = new AnyAnnotationFinder(new AnnotationFinder[]{
                new AnnotationFinder("Ljavax/ws/rs/POST;")});

        setAnnotation("@POST ");
    }
}
