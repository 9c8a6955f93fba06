package com.caldalio.umabase.util;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * Wraps a SharedPreferences file whose string values are stored obfuscated with the given
 * Obfuscator. Keys stay plain. What is put through edit() reads back unchanged through getString.
 */
public class ObfuscatedPreferences {

	private final SharedPreferences prefs;
	private final Obfuscator obfuscator;

	public ObfuscatedPreferences(SharedPreferences prefs, Obfuscator obfuscator) {
		this.prefs = prefs;
		this.obfuscator = obfuscator;
	}

	/**
	 * A stored value that cannot be read back (e.g. written with another key) is logged and
	 * treated as absent.
	 */
	public String getString(String key, String defValue) {
		String stored = prefs.getString(key, null);
		if (stored == null) {
			return defValue;
		}
		try {
			return obfuscator.unobfuscate(stored);
		} catch (Exception e) {
			Debug.e("ObfuscatedPreferences: cannot read value of [" + key + "]", e);
			return defValue;
		}
	}

	public SharedPreferences.Editor edit() {
		return new Editor(prefs.edit());
	}

	/**
	 * Only string values are stored; the other typed puts are refused so nothing lands in the file
	 * unobfuscated.
	 */
	private class Editor implements SharedPreferences.Editor {

		private final SharedPreferences.Editor editor;

		Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		@Override
		public SharedPreferences.Editor putString(String key, String value) {
			if (value == null) {
				editor.remove(key);
			} else {
				try {
					editor.putString(key, obfuscator.obfuscate(value));
				} catch (Exception e) {
					throw new IllegalStateException("Cannot obfuscate value of [" + key + "]", e);
				}
			}
			return this;
		}

		@Override
		public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
			throw new UnsupportedOperationException("Only strings are stored obfuscated");
		}

		@Override
		public SharedPreferences.Editor putInt(String key, int value) {
			throw new UnsupportedOperationException("Only strings are stored obfuscated");
		}

		@Override
		public SharedPreferences.Editor putLong(String key, long value) {
			throw new UnsupportedOperationException("Only strings are stored obfuscated");
		}

		@Override
		public SharedPreferences.Editor putFloat(String key, float value) {
			throw new UnsupportedOperationException("Only strings are stored obfuscated");
		}

		@Override
		public SharedPreferences.Editor putBoolean(String key, boolean value) {
			throw new UnsupportedOperationException("Only strings are stored obfuscated");
		}

		@Override
		public SharedPreferences.Editor remove(String key) {
			editor.remove(key);
			return this;
		}

		@Override
		public SharedPreferences.Editor clear() {
			editor.clear();
			return this;
		}

		@Override
		public boolean commit() {
			return editor.commit();
		}

		@Override
		public void apply() {
			editor.apply();
		}
	}
}
