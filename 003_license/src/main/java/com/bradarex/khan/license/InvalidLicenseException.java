/*
 * Unchecked exception raised when a license fails decoding, parsing, start-date or IP checks.
 */
package com.bradarex.khan.license;

public class InvalidLicenseException extends RuntimeException {
	public InvalidLicenseException() {
		super("The license is invalid.");
	}

	public InvalidLicenseException(String message) {
		super(message);
	}
}
