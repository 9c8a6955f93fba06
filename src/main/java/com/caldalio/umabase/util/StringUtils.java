package com.caldalio.umabase.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Locale;

public class StringUtils {

	private static final char ELLIPSIS = '\u2026';

	/**
	 * Null, empty and blank (whitespace only) strings are empty. Same rule as ValidationUtils.isEmpty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNoEmpty(String s) {
		return !isEmpty(s);
	}

	public static String noNull(String s) {
		return s == null ? "" : s;
	}

	public static CharSequence noNull(CharSequence s) {
		return s == null ? "" : s;
	}

	/**
	 * Cuts s to at most maxLen characters; a cut text ends with an ellipsis, which counts in
	 * maxLen.
	 */
	public static String trim(String s, int maxLen) {
		if (s == null || s.length() <= maxLen) {
			return s;
		}
		return s.substring(0, maxLen - 1) + ELLIPSIS;
	}

	/**
	 * Breaks s into lines of at most lineLen characters, at spaces where possible, keeping at most
	 * maxLines lines. Line breaks already in s are kept. If text is left over, the last line ends
	 * with an ellipsis.
	 */
	public static String wrapLines(String s, int lineLen, int maxLines) {
		if (s == null) {
			return null;
		}
		ArrayList<String> lines = new ArrayList<String>(maxLines);
		String rest = s.trim();
		while (rest.length() > 0 && lines.size() < maxLines) {
			int nl = rest.indexOf('\n');
			int cut;
			if (nl >= 0 && nl <= lineLen) {
				cut = nl;
			} else if (rest.length() <= lineLen) {
				cut = rest.length();
			} else {
				cut = rest.lastIndexOf(' ', lineLen);
				if (cut <= 0) {
					cut = lineLen;
				}
			}
			lines.add(rest.substring(0, cut).trim());
			rest = rest.substring(cut).trim();
		}
		if (rest.length() > 0) {
			String last = lines.get(lines.size() - 1);
			if (last.length() >= lineLen) {
				last = last.substring(0, lineLen - 1);
			}
			lines.set(lines.size() - 1, last + ELLIPSIS);
		}
		StringBuilder sb = new StringBuilder(s.length() + maxLines);
		for (String line : lines) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * n as decimal text, left-padded with zeros to len digits (e.g. 7, 3 gives "007").
	 */
	public static String formatFixedLenNumber(int n, int len) {
		return String.format(Locale.US, "%0" + len + "d", n);
	}

	/**
	 * Reads the whole stream as text in the given charset and closes it.
	 */
	public static String readString(InputStream in, int initialCapacity, int bufferSize, String charset) throws IOException {
		StringBuilder sb = new StringBuilder(initialCapacity);
		Reader reader = new InputStreamReader(in, charset);
		try {
			char[] buffer = new char[bufferSize];
			int read;
			while ((read = reader.read(buffer, 0, bufferSize)) > 0) {
				sb.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * Packs an array into one string that decodeArray turns back into an equal array: same length,
	 * same order, any characters, null entries kept. Each entry is written as its length, ':' and
	 * its text; a null entry as "-1:". An empty array gives "".
	 */
	public static String encodeArray(String[] a) {
		StringBuilder sb = new StringBuilder();
		for (String s : a) {
			if (s == null) {
				sb.append("-1:");
			} else {
				sb.append(s.length()).append(':').append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * Inverse of encodeArray. Never null for a non-null input; text not made by encodeArray
	 * throws IllegalArgumentException.
	 */
	public static String[] decodeArray(String s) {
		ArrayList<String> items = new ArrayList<String>();
		int pos = 0;
		while (pos < s.length()) {
			int colon = s.indexOf(':', pos);
			if (colon < 0) {
				throw new IllegalArgumentException("Bad encoded array at " + pos);
			}
			int len;
			try {
				len = Integer.parseInt(s.substring(pos, colon));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Bad encoded array at " + pos);
			}
			pos = colon + 1;
			if (len == -1) {
				items.add(null);
			} else if (len < 0 || pos + len > s.length()) {
				throw new IllegalArgumentException("Bad encoded array at " + pos);
			} else {
				items.add(s.substring(pos, pos + len));
				pos += len;
			}
		}
		return items.toArray(new String[items.size()]);
	}
}
