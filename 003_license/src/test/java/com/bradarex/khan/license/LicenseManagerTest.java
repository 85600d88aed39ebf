/*
 * Builds LicenseInfo objects directly from licence JSON and checks the rules that
 * LicenseManager.validate applies. A start 40 days back with duration 30 is expired, a start two
 * days ahead is not yet valid, and the caller's address must match an entry of the IP list. The
 * last test adds a licence to the shared list that printLicense prints, captures standard output
 * and checks the printed fields.
 */
package com.bradarex.khan.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.bradarex.khan.agent.org.json.simple.JSONObject;
import com.bradarex.khan.agent.org.json.simple.parser.JSONParser;
import com.bradarex.khan.license.model.LicenseInfo;

import org.junit.jupiter.api.Test;

/** Starts behind the decryption: a licence JSON as the vendor's would decrypt to. */
class LicenseManagerTest {
	/**
	 * One day in milliseconds, used to shift start dates away from System.currentTimeMillis().
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static LicenseInfo license(long fromDate, int duration, String ipAddr) throws Exception {
		// issueDate reuses fromDate; the other fields are fixed, so only the start, duration and
		// IP list vary between tests.
		String json = "{\"id\":7,\"fromDate\":" + fromDate + ",\"duration\":" + duration
				+ ",\"issueDate\":" + fromDate + ",\"productName\":\"APM\",\"productKey\":\"PK-1\""
				+ ",\"licenseKey\":\"LK-1\",\"ipAddr\":\"" + ipAddr + "\""
				+ ",\"user\":{\"company\":\"Acme\",\"username\":\"kim\",\"email\":\"kim@acme.example\",\"phone\":\"010-0000\"}"
				+ ",\"customer\":{\"company\":\"Acme\"}}";
		return LicenseInfo.fromMap((JSONObject) new JSONParser().parse(json));
	}

	@Test
	void expiredLicense() throws Exception {
		LicenseInfo info = license(System.currentTimeMillis() - 40 * DAY, 30, "*.*.*.*");
		ExpiredLicenseException e = assertThrows(ExpiredLicenseException.class,
				() -> LicenseManager.validate(info, "198.51.100.4"));
		assertTrue(e.getMessage().startsWith("The license of APM[LK-1] expired on "));
	}

	@Test
	void licenseNotYetValid() throws Exception {
		LicenseInfo info = license(System.currentTimeMillis() + 2 * DAY, 30, "*.*.*.*");
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class,
				() -> LicenseManager.validate(info, "198.51.100.4"));
		assertTrue(e.getMessage().contains("does not take effect until " + info.getFromDateString()));
	}

	@Test
	void ipListMatchesByPrefixOrWildcardOnly() throws Exception {
		long from = System.currentTimeMillis() - DAY;
		// Entries are comma-separated; the second one, which ends in a wildcard, matches the
		// address.
		LicenseManager.validate(license(from, 30, "192.0.2.9, 203.0.113.*"), "203.0.113.77");
		// A pattern of four wildcards accepts any address.
		LicenseManager.validate(license(from, 30, "*.*.*.*"), "198.51.100.4");
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class,
				() -> LicenseManager.validate(license(from, 30, "203.0.113.*"), "198.51.100.4"));
		assertEquals("It doesn't match the IP list.", e.getMessage());
	}

	@Test
	void printLicenseShowsParsedFields() throws Exception {
		LicenseInfo info = license(System.currentTimeMillis() - DAY, 30, "203.0.113.*");
		LicenseManager.getInstance();
		LicenseManager.getLicenseInfoList().add(info);
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			LicenseManager.getInstance().printLicense();
		} finally {
			System.setOut(out);
			// Clearing the list in finally keeps this licence out of the shared list for later
			// tests.
			LicenseManager.getLicenseInfoList().clear();
		}
		String printed = captured.toString("UTF-8");
		assertTrue(printed.contains(" - Company : Acme"));
		assertTrue(printed.contains(" - E-Mail  : kim@acme.example"));
		assertTrue(printed.contains(" - IP Addr : 203.0.113.*"));
		// The expiry value depends on the current time, so only its label is checked.
		assertTrue(printed.contains(" - Expire  : "));
	}
}
