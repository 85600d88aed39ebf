/*
 * Checked exception with an optional message, so callers must catch or declare it.
 */
package com.bradarex.khan.exception;

@SuppressWarnings("serial")
public class RejectedException extends Exception {

	public RejectedException() {
		super();
	}

	public RejectedException(String errorMessage) {
		super(errorMessage);
	}
}
