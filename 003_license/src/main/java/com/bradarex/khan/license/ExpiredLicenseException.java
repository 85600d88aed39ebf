/*
 * Unchecked exception signalling that a license's end date has already passed.
 */
package com.bradarex.khan.license;

public class ExpiredLicenseException extends RuntimeException {
	public ExpiredLicenseException() {
		super("The license has expired.");
	}

	public ExpiredLicenseException(String message) {
		super(message);
	}
}
