package com.caldalio.umabase.util;

public class PhoneUtils {

	/**
	 * Splits an entry of R.array.shared_phonePrefixes, "+34 Spain": the prefix up to the first
	 * space, then the country name. The result's toString() is the bare prefix ("+34") and its
	 * object, shown in the drop-down, is the whole entry.
	 */
	public static NamedObject parsePhoneIntPrefix(String entry) {
		String trimmed = entry.trim();
		int space = trimmed.indexOf(' ');
		String prefix = space >= 0 ? trimmed.substring(0, space) : trimmed;
		return new NamedObject(prefix, trimmed);
	}

	/**
	 * The prefix in the server's form, digits only: "+34" gives "34". Null stays null.
	 */
	public static String getPhonePrefixAsNumber(String prefix) {
		return prefix == null ? null : prefix.replaceAll("[^0-9]", "");
	}
}
