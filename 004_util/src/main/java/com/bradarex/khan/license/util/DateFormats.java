/*
 * Formats a date as yyyy-MM-dd with a new SimpleDateFormat on each call, so no formatter is shared
 * between calls.
 */
package com.bradarex.khan.license.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 라이선스 날짜를 yyyy-MM-dd 형식으로 표시한다.
 */
public class DateFormats {
	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
