package com.caldalio.umabase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible obfuscation of values kept on the device (see ObfuscatedPreferences). The default
 * instance's key is derived from the package name and a random salt made once per install and
 * kept in its own preferences file. Each value is AES-encrypted with a fresh IV and stored as
 * Base64 of IV plus ciphertext.
 *
 * The API-key instance is a different matter: decoding the app's encoded API keys is not part of
 * this build, so unobfuscateApiKey always fails.
 */
public class Obfuscator {

	private static final String SALT_PREFS = "obfuscator";
	private static final String KEY_SALT = "salt";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LEN = 16;

	private static Obfuscator defaultInstance;

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	private Obfuscator(SecretKeySpec key) {
		this.key = key;
	}

	public static synchronized Obfuscator getDefaultInstance(Context ctx) {
		if (defaultInstance == null) {
			SharedPreferences prefs = ctx.getSharedPreferences(SALT_PREFS, Context.MODE_PRIVATE);
			String salt = prefs.getString(KEY_SALT, null);
			if (salt == null) {
				byte[] saltBytes = new byte[16];
				new SecureRandom().nextBytes(saltBytes);
				salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
				prefs.edit().putString(KEY_SALT, salt).commit();
			}
			defaultInstance = new Obfuscator(_deriveKey(ctx.getPackageName() + ":" + salt));
		}
		return defaultInstance;
	}

	/**
	 * An instance for the encoded Google API keys. It has no value key: only unobfuscateApiKey is
	 * meant for it.
	 */
	public static Obfuscator createtAPIKeyObfuscator(String packageName) {
		return new Obfuscator(null);
	}

	/**
	 * Always throws: decoding the encoded API keys is not available in this build.
	 */
	public String unobfuscateApiKey(String encoded) {
		throw new UnsupportedOperationException("API-key decoding is not available in this build");
	}

	/**
	 * Null stays null.
	 */
	String obfuscate(String plain) throws Exception {
		if (plain == null) {
			return null;
		}
		byte[] iv = new byte[IV_LEN];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, _valueKey(), new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(plain.getBytes("UTF-8"));
		byte[] out = Arrays.copyOf(iv, IV_LEN + enc.length);
		System.arraycopy(enc, 0, out, IV_LEN, enc.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Inverse of obfuscate; null stays null. Throws when the text was not made with this key.
	 */
	String unobfuscate(String obfuscated) throws Exception {
		if (obfuscated == null) {
			return null;
		}
		byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
		if (in.length <= IV_LEN) {
			throw new IllegalArgumentException("Obfuscated value too short");
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, _valueKey(), new IvParameterSpec(in, 0, IV_LEN));
		return new String(cipher.doFinal(in, IV_LEN, in.length - IV_LEN), "UTF-8");
	}

	private SecretKeySpec _valueKey() {
		if (key == null) {
			throw new IllegalStateException("This Obfuscator has no value key");
		}
		return key;
	}

	private static SecretKeySpec _deriveKey(String seed) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
			return new SecretKeySpec(digest, 0, 16, "AES");
		} catch (Exception e) {
			throw new IllegalStateException("Cannot derive the obfuscation key", e);
		}
	}
}
