/*
 * Runtime-retained marker annotation with no elements that can be placed only on type
 * declarations.
 */
package com.bradarex.khan.agent.instrument;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TraceClass {
}
