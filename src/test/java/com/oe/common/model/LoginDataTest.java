/*
 * Unit tests of LoginData built directly from JSON for the token, the user and the licence, with
 * no server call.
 */
package com.oe.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oe.common.TestEnv;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginDataTest {

	private static final JSONObject USER = new JSONObject("{\"id\":1,\"provider\":\"oe\"}");

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	private static JSONObject auth(long createdAt) {
		return new JSONObject().put("access_token", "a").put("refresh_token", "r").put("created_at", createdAt)
				.put("expires_in", 7200);
	}

	@Test
	void tokenExpiresAfterItsLifetime() {
		// Expiry is created_at plus expires_in: 1000 + 7200 = second 8200 of the epoch; a null
		// lifetime makes the constructor throw.
		assertEquals(Instant.ofEpochSecond(8200), new LoginData(auth(1000), USER, null).getAuthExpiration());
		assertThrows(JSONException.class, () -> new LoginData(auth(1000).put("expires_in", (Object) null), USER, null));
	}

	@Test
	void licenceDateIsLocalMidnight() {
		LoginData data = new LoginData(auth(1000), USER,
				new JSONObject().put("result", "license_license_not_found").put("expires_at", "2020-01-31"));
		// The licence date has no time part, so it is taken as the start of that day in the system
		// time zone.
		Instant midnight = LocalDate.of(2020, 1, 31).atStartOfDay(ZoneId.systemDefault()).toInstant();
		assertEquals(midnight, data.getLicenseExpirationTime());
		assertEquals("license_license_not_found", data.getLicenseStatus());

		// A null update leaves the earlier expiry in place, while an object that lacks expires_at
		// throws.
		data.setLicenseAttributes(null);
		assertEquals(midnight, data.getLicenseExpirationTime());
		assertThrows(JSONException.class, () -> data.setLicenseAttributes(new JSONObject().put("result", "x")));
	}
}
