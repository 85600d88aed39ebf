/*
 * Unchecked wrapper that carries a throwable out of tracer code.
 */
package com.bradarex.khan.agent.tracers;

public class TracerException extends RuntimeException {
  public TracerException(Throwable throwable) {
    super(throwable);
  }
}
