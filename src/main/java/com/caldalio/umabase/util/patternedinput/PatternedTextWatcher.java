package com.caldalio.umabase.util.patternedinput;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats the text as it is typed following a pattern: each '#' takes one typed character and
 * every other pattern character is a separator inserted by the watcher, e.g. "#### ####" turns
 * "12345" into "1234 5". Separators are only written when a typed character follows them, and
 * input beyond the pattern is dropped.
 */
public class PatternedTextWatcher implements TextWatcher {

	private static final char SLOT = '#';

	private final String pattern;
	private boolean formatting = false;

	public PatternedTextWatcher(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Replacing the text below fires the watcher again; that nested call does nothing.
		if (formatting) {
			return;
		}
		formatting = true;
		try {
			String formatted = _format(s.toString());
			if (!formatted.contentEquals(s)) {
				s.replace(0, s.length(), formatted);
			}
		} finally {
			formatting = false;
		}
	}

	private String _format(String text) {
		StringBuilder typed = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Separators are the pattern's characters other than the slot mark.
			boolean separator = c != SLOT && pattern.indexOf(c) >= 0;
			if (!separator) {
				typed.append(c);
			}
		}
		StringBuilder out = new StringBuilder(pattern.length());
		int next = 0;
		for (int i = 0; i < pattern.length() && next < typed.length(); i++) {
			char p = pattern.charAt(i);
			if (p == SLOT) {
				out.append(typed.charAt(next++));
			} else {
				out.append(p);
			}
		}
		return out.toString();
	}
}
