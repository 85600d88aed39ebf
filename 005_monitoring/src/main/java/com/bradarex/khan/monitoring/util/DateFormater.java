/*
 * Renders a date as yyyy-MM-dd HH:mm:ss, with a 24-hour clock, in the JVM's default time zone.
 */
package com.bradarex.khan.monitoring.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormater {
	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
