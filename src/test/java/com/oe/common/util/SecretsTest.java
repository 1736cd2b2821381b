/*
 * Checks EncDec's round trip and its answers to empty and undecodable input, then three keys that
 * LicenseKeyUtil.verify refuses.
 */
package com.oe.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oe.common.TestEnv;

import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EncDec for the saved login data, and the refusals of LicenseKeyUtil.verify (no valid key is made here). */
class SecretsTest {

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	@Test
	void encDec() {
		String json = "{\"email\":\"alice@example.com\",\"n\":3}";
		String secret = EncDec.encrypt(json);
		// The encrypted form differs from the input, yet decrypts back to it exactly.
		assertNotEquals(json, secret);
		assertEquals(json, EncDec.decrypt(secret));
		// Empty text decrypts to empty text, not null.
		assertEquals("", EncDec.decrypt(""));
		// Text that is not Base64 gives null rather than an exception.
		assertNull(EncDec.decrypt("not base64 !"));
		// Valid Base64 whose bytes do not decrypt also gives null.
		assertNull(EncDec.decrypt(Base64.getEncoder().encodeToString(new byte[40])));
	}

	@Test
	void licenceKeyRefusals() {
		assertFalse(LicenseKeyUtil.verify(null));
		// A dashed key of three segments is refused.
		assertFalse(LicenseKeyUtil.verify("ABCD-EFGH-JKLM"));
		// checksums are made of hex digits, so Z never appears in one
		assertFalse(LicenseKeyUtil.verify("ABCDEFGHJKLMZZZZZZZZ"));
	}
}
