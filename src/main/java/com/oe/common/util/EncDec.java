/*
 * Encrypts and decrypts strings with AES-GCM. Each output is a Base64 string that holds a fresh
 * nonce followed by the ciphertext and its tag. The key is derived from the operating-system user
 * name, so text can be decrypted only under the same user.name it was encrypted with.
 */
package com.oe.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the login data kept in Java Preferences (AES-GCM, random nonce, Base64).
 */
public class EncDec {

	private static final int NONCE_LENGTH = 12;

	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(("com.oe.common.prefs:" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
		// The SHA-256 digest is 32 bytes. Its first 16 bytes become an AES-128 key, and the same
		// user always gets the same key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public static String encrypt(String text) {
		try {
			byte[] nonce = new byte[NONCE_LENGTH];
			// A new random nonce for every call means encrypting the same text twice gives
			// different outputs.
			new SecureRandom().nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
			byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// The layout is 12 nonce bytes followed by the ciphertext and a 16-byte tag. For 5
			// bytes of text that is 12 + 5 + 16 = 33 bytes, which Base64 turns into 44 characters.
			byte[] all = Arrays.copyOf(nonce, NONCE_LENGTH + data.length);
			System.arraycopy(data, 0, all, NONCE_LENGTH, data.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (Exception ex) {
			// Every failure, including a null text, comes out as an IllegalStateException.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @return "" for empty input, null for text that was not made by encrypt
	 */
	public static String decrypt(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		try {
			byte[] all = Base64.getDecoder().decode(text);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The nonce is read back from the first 12 bytes. The rest is decrypted and checked
			// against its tag.
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, NONCE_LENGTH));
			return new String(cipher.doFinal(all, NONCE_LENGTH, all.length - NONCE_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			// Bad Base64, input that is too short, a different user's key or changed bytes all
			// fail the tag check or the decoding, and end here as null.
			return null;
		}
	}
}
