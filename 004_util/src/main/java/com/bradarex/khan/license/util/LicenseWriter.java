/*
 * Encodes license bytes as base64 and wraps the text into 64-character lines for storage or
 * display.
 */
package com.bradarex.khan.license.util;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * License Object(byte[]) 의 binary를 64자마다 개행처리된 base64 String으로 변화시킨다.
 */
public class LicenseWriter  {
	public String writeEncoded(byte[] bytes) throws IOException {
		String base64String = Base64.encodeBase64String(bytes);
		StringBuilder sb = new StringBuilder();
		// Each pass takes up to 64 characters, so 100 encoded characters become lines of 64 and
		// 36, each ending in a newline.
		for (int i = 0; i < base64String.length(); i += 64) {
			sb.append(base64String.substring(i, Math.min(i + 64, base64String.length())));
			sb.append("\n");
		}
		return sb.toString();
	}

}
