/*
 * Text helpers with no shared state: a greedy word wrapper for help text and a regular-expression
 * check of e-mail addresses.
 */
package com.oe.common.util;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TextUtil {

	/**
	 * One or more word characters or . % + ' - before the @, then dot-separated labels of word
	 * characters or hyphens, ending in a label of at least two letters.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+'-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * Wraps text into lines of at most width characters (longer words stay whole); existing line
	 * breaks are kept.
	 */
	public static String helpFormat(String text, int width) {
		if (text == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		// The limit -1 keeps trailing empty strings, so a text that ends in a newline still ends
		// in one.
		for (String paragraph : text.split("\n", -1)) {
			if (result.length() > 0) {
				result.append('\n');
			}
			int lineLength = 0;
			// StringUtils.split drops empty tokens, so runs of spaces collapse and an empty
			// paragraph gives an empty line.
			for (String word : StringUtils.split(paragraph, ' ')) {
				// Width 10 with "aaa bbbb cc": "aaa bbbb" reaches 8, and 8 + 1 + 2 = 11 exceeds
				// 10, so cc starts a new line; the first word of a line is always placed, even
				// when it is longer than width.
				if (lineLength > 0 && lineLength + 1 + word.length() > width) {
					result.append('\n');
					lineLength = 0;
				} else if (lineLength > 0) {
					result.append(' ');
					lineLength++;
				}
				result.append(word);
				lineLength += word.length();
			}
		}
		return result.toString();
	}

	public static boolean isValidEmail(String email) {
		// Surrounding whitespace is trimmed before matching; null gives false.
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
