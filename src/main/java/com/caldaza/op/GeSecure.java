/*
 * Stores string preferences encrypted with an AES-GCM key held in the Android keystore under one
 * alias. set() creates the key on first use and saves "base64(iv):base64(ciphertext)"; get()
 * splits on the colon and decrypts with the stored IV. Both are static synchronized, so they share
 * the class lock.
 */
package com.caldaza.op;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.Key;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

// values encrypted with an AES-GCM key kept in the Android keystore
final class GeSecure {

	static final String FILE = "gesecure", KEY = "ge-saved-login";
	static final String AES = "AES/GCM/NoPadding";

	static synchronized String get(Context app, String key) {
		try {
			// An absent entry reads as "", which has no colon and returns "" below; null means a
			// failure.
			String v = app.getSharedPreferences(FILE, 0).getString(key, "");
			int i = v.indexOf(':');
			if (i < 0)
				return "";

			Cipher c = Cipher.getInstance(AES);
			// key(false) never creates a key: if the key is missing, init fails and get returns
			// null.
			c.init(Cipher.DECRYPT_MODE, key(false), gcm(Base64.decode(v.substring(0, i), Base64.NO_WRAP)));
			return new String(c.doFinal(Base64.decode(v.substring(i + 1), Base64.NO_WRAP)), "UTF-8");
		} catch (Throwable e) {
			return null;// key missing or value unreadable
		}
	}

	static synchronized boolean set(Context app, String key, String v) {
		try {
			SharedPreferences.Editor editor = app.getSharedPreferences(FILE, 0).edit();
			// An empty value deletes the entry instead of encrypting it.
			if (v.length() == 0)
				editor.remove(key);
			else {
				Cipher c = Cipher.getInstance(AES);
				// No IV is passed, so the cipher picks one, read back with getIV() and stored in
				// front of the ciphertext.
				c.init(Cipher.ENCRYPT_MODE, key(true));
				byte[] ct = c.doFinal(v.getBytes("UTF-8"));
				editor.putString(
						key,
						Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ':'
								+ Base64.encodeToString(ct, Base64.NO_WRAP));
			}

			return editor.commit();
		} catch (Throwable t) {
			return false;
		}
	}

	static Key key(boolean create) throws Exception {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		Key k = ks.getKey(KEY, null);
		if (k != null || !create)
			return k;

		// The builder class is looked up by name; if it is absent the exception propagates and
		// set() returns false.
		Class<?> cls = Class.forName("android.security.keystore.KeyGenParameterSpec$Builder");
		Object builder = cls.getConstructor(new Class<?>[] { String.class, int.class }).newInstance(
				KEY,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
		builder = cls.getMethod("setBlockModes", new Class<?>[] { String[].class }).invoke(
				builder,
				(Object) new String[] { "GCM" });
		builder = cls.getMethod("setEncryptionPaddings", new Class<?>[] { String[].class }).invoke(
				builder,
				(Object) new String[] { "NoPadding" });
		builder = cls.getMethod("setKeySize", new Class<?>[] { int.class }).invoke(builder, 256);
		KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
		gen.init((AlgorithmParameterSpec) cls.getMethod("build").invoke(builder));
		return gen.generateKey();
	}

	static AlgorithmParameterSpec gcm(byte[] iv) throws Exception {
		Class<?> cls = Class.forName("javax.crypto.spec.GCMParameterSpec");
		return (AlgorithmParameterSpec) cls.getConstructor(
				new Class<?>[] { int.class, byte[].class }).newInstance(128, iv);
	}
}
