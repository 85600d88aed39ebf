package com.bradarex.khan.license;

public class InvalidLicenseException extends RuntimeException {
	public InvalidLicenseException() {
		super("The license has expired.");
	}

	public InvalidLicenseException(String message) {
		super(message);
	}
}
