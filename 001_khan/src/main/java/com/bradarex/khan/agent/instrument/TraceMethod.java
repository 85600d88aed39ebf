/*
 * Runtime-retained marker annotation with no elements that can be placed only on method
 * declarations.
 */
package com.bradarex.khan.agent.instrument;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TraceMethod {
}
