/*
 * Rebuilds license bytes from base64 text spread over several lines, undoing the 64-character
 * wrapping done by the writer.
 */
package com.bradarex.khan.license.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.codec.binary.Base64;

/**
 * 여러 줄로 나뉜 base64 라이선스 텍스트를 읽어 binary로 복원한다.
 */
public class LicenseReader extends BufferedReader {

	public LicenseReader(Reader in) {
		super(in);
	}

	public byte[] readLicense() throws IOException {
		String licenseStr = "";

		// readLine drops each line terminator, so the joined string holds only the encoded
		// characters.
		String line = this.readLine();
		while (line != null) {
			licenseStr += line;
			line = this.readLine();
		}

		return Base64.decodeBase64(licenseStr);
	}

}
