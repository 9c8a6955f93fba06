package com.caldalio.umabase.util;

import android.util.Patterns;

public class ValidationUtils {

	/**
	 * Null, empty and blank (whitespace only) strings are empty. Same rule as StringUtils.isEmpty.
	 */
	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean isNoEmpty(String s) {
		return StringUtils.isNoEmpty(s);
	}

	public static boolean isNoEmpty(CharSequence s) {
		return s != null && StringUtils.isNoEmpty(s.toString());
	}

	/**
	 * Surrounding whitespace is ignored, as the forms store the trimmed address.
	 */
	public static boolean validateEmail(String s) {
		return s != null && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
	}

	/**
	 * A phone number without its international prefix: 6 to 15 digits, surrounding whitespace
	 * ignored.
	 */
	public static boolean validateLocalPhone(String s) {
		return s != null && s.trim().matches("[0-9]{6,15}");
	}

	/**
	 * 12 to 19 digits passing the Luhn check.
	 */
	public static boolean validateCardNumber(String digits) {
		if (digits == null || !digits.matches("[0-9]{12,19}")) {
			return false;
		}
		int sum = 0;
		boolean doubleIt = false;
		for (int i = digits.length() - 1; i >= 0; i--) {
			int d = digits.charAt(i) - '0';
			if (doubleIt) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
			doubleIt = !doubleIt;
		}
		return sum % 10 == 0;
	}

	/**
	 * American Express: 34 or 37.
	 */
	public static boolean isAMEX(String card) {
		String d = _digits(card);
		return d.startsWith("34") || d.startsWith("37");
	}

	/**
	 * Diners Club: 300-305, 309, 36, 38 or 39.
	 */
	public static boolean isDinersClub(String card) {
		String d = _digits(card);
		if (d.startsWith("36") || d.startsWith("38") || d.startsWith("39") || d.startsWith("309")) {
			return true;
		}
		int p3 = _prefix(d, 3);
		return p3 >= 300 && p3 <= 305;
	}

	/**
	 * Discover: 6011, 622126-622925, 644-649 or 65.
	 */
	public static boolean isDiscover(String card) {
		String d = _digits(card);
		if (d.startsWith("6011") || d.startsWith("65")) {
			return true;
		}
		int p3 = _prefix(d, 3);
		if (p3 >= 644 && p3 <= 649) {
			return true;
		}
		int p6 = _prefix(d, 6);
		return p6 >= 622126 && p6 <= 622925;
	}

	/**
	 * The digits of the card text; spaces and other separators are dropped.
	 */
	private static String _digits(String card) {
		return card == null ? "" : card.replaceAll("[^0-9]", "");
	}

	/**
	 * The first n digits as a number, or -1 when there are fewer than n.
	 */
	private static int _prefix(String digits, int n) {
		return digits.length() >= n ? Integer.parseInt(digits.substring(0, n)) : -1;
	}
}
