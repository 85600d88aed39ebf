/*
 * Captures System.err around each test and checks LicenseChecker's two refusals. Running main with
 * no arguments throws InvalidLicenseException as invalid, and empty licence text is refused as
 * missing; each case prints its own message to the error stream.
 */
package com.bradarex.khan.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Every licence is refused here: the vendor's key is not in this source. */
class LicenseCheckerTest {
	/**
	 * The real error stream is kept so that restoreErr can put it back after every test, passed or
	 * failed.
	 */
	private final PrintStream err = System.err;
	private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	@BeforeEach
	void captureErr() throws Exception {
		// Autoflush with UTF-8 keeps the Korean messages intact in the buffer.
		System.setErr(new PrintStream(captured, true, "UTF-8"));
	}

	@AfterEach
	void restoreErr() {
		System.setErr(err);
	}

	@Test
	void sampleLicenseIsRefusedAsInvalid() throws Exception {
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class,
				() -> LicenseChecker.main(new String[0]));
		assertEquals("The license is invalid.", e.getMessage());
		assertTrue(captured.toString("UTF-8").contains("라이센스 파일이 유효하지 않습니다."));
	}

	@Test
	void emptyTextIsRefusedAsMissing() throws Exception {
		assertThrows(InvalidLicenseException.class, () -> new LicenseChecker("", true));
		assertTrue(captured.toString("UTF-8").contains("라이센스 문자열이 없습니다."));
	}
}
