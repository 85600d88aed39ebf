/*
 * Masks literal values in SQL text. Single- and double-quoted strings become "#", and then any run
 * of digits right after "=" becomes "=#". The SQL is logged before and after at debug level.
 */
package com.bradarex.khan.agent.tracers.db;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryLiteralRemover {
	private static Logger2 LOG = LoggerFactory2.getLogger();

	// single- and double-quoted string literals
	private static final Pattern[] literalPatterns = new Pattern[] { Pattern.compile("'(.*?[^'])??'"), Pattern.compile("\"(.*?[^\"])??\"") };

	/**
	 * This only matches digits directly after "=", so "id=42" becomes "id=#" but "id = 42" and
	 * "x>42" are unchanged.
	 */
	private static final Pattern numberPattern = Pattern.compile("=\\d+");

	private static final String placeholder = "#";

	private static final String numberPlaceholder = "=#";

	public static String removeQueryLiterals(String sql) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("[QueryLiteralRemover] before sql=" + sql);
		}

		// A null input is logged and returned as null.
		if (null != sql) {
			// Quoted strings are replaced first, so in "a='b=1'" the digit inside the quotes is
			// already gone before the number pass runs.
			for (Pattern pattern : literalPatterns) {
				Matcher matcher = pattern.matcher(sql);
				sql = matcher.replaceAll(placeholder);
			}

			Matcher matcher = numberPattern.matcher(sql);
			sql = matcher.replaceAll(numberPlaceholder);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("[QueryLiteralRemover] after sql=" + sql);
		}

		return sql;
	}
}
