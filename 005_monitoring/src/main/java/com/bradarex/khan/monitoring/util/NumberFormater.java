package com.bradarex.khan.monitoring.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormater {
	/** Two decimals with a dot, so the value stays one CSV column in any locale. */
	public static String format(double number) {
		return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(number);
	}
}
