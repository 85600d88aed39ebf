/*
 * Extends PojoInterceptor so that methods carrying any of Spring's six web mapping annotations are
 * traced under the name the caller supplies. The six are RequestMapping and its Get, Post, Put,
 * Delete and Patch shortcuts.
 */
package com.bradarex.khan.agent.instrument.interceptor.spring;

import com.bradarex.khan.agent.instrument.finder.AnnotationFinder;
import com.bradarex.khan.agent.instrument.finder.AnyAnnotationFinder;
import com.bradarex.khan.agent.instrument.interceptor.PojoInterceptor;

public class RequestMappingAnnotationInterceptor extends PojoInterceptor {

    public RequestMappingAnnotationInterceptor(String name) {
        super(name);

        // Assigned after super(name), so it overrides any value the parent constructor left in
        // this inherited field. Any single listed annotation is enough for a match.
        this.annotationMatcher = new AnyAnnotationFinder(
                // method
                new AnnotationFinder("Lorg/springframework/web/bind/annotation/RequestMapping;"),
                new AnnotationFinder("Lorg/springframework/web/bind/annotation/GetMapping;"),
                new AnnotationFinder("Lorg/springframework/web/bind/annotation/PostMapping;"),
                new AnnotationFinder("Lorg/springframework/web/bind/annotation/PutMapping;"),
                new AnnotationFinder("Lorg/springframework/web/bind/annotation/DeleteMapping;"),
                new AnnotationFinder("Lorg/springframework/web/bind/annotation/PatchMapping;")
        );

        // The label keeps its trailing space, as in TraceMethodAnnotationInterceptor.
        this.setAnnotation("@RequestMapping ");
    }

}
