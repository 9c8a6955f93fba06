package com.caldalio.umabase.util;

public class ComparationUtils {

	/**
	 * Null-safe string equality where null and "" both mean "no value" and are equal: a form
	 * field's empty text matches a model field that was never set. Any other value, such as a
	 * password hash, only matches an equal non-empty string.
	 */
	public static boolean equalStrings(String a, String b) {
		if (a == null || a.length() == 0) {
			return b == null || b.length() == 0;
		}
		return a.equals(b);
	}
}
