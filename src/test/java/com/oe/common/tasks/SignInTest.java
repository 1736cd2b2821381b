/*
 * Covers signing in with LoginUnauthenticatedTask and LoginAuthenticatedTask, the messages for
 * refused credentials, and LoginTaskUtil.freshen renewing an expired token. Results are read back
 * from LoginContext and from the encrypted login data saved through IPropertyService.
 */
package com.oe.common.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.SeedLogin;
import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClientException;
import com.oe.common.util.EncDec;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.ServiceUtil;

import java.time.Instant;
import java.util.Optional;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SignInTest extends SeedLogin {

	@Test
	void seedUserSignsInButIsRefusedAtTheLicenceCheck() throws Exception {
		// The unauthenticated login stores its result in LoginContext rather than returning it.
		new LoginUnauthenticatedTask(ALICE, "alice-pass").call();
		LoginData unAuth = LoginContext.inst().getUnAuthUser();
		assertEquals(101, unAuth.getUser().getId());
		assertTrue(unAuth.getAuthExpiration().isAfter(Instant.now()));

		// The authenticated login goes on to the licence check, which the server refuses. The
		// message is the license.cant.check text filled with the license_license_not_found reason,
		// and no authenticated user is set.
		Exception refused = assertThrows(RestClientException.class,
				() -> new LoginAuthenticatedTask(ALICE, "alice-pass").call());
		assertEquals(String.format(Res.get("license.cant.check"), Res.get("license.check.failed.license_license_not_found")),
				refused.getMessage());
		assertNull(LoginContext.inst().getAuthUser());
	}

	@Test
	void wrongPasswordAndUnknownLoginAreRefused() {
		Exception wrong = assertThrows(Exception.class, () -> new LoginUnauthenticatedTask(ALICE, "nope").call());
		assertEquals(Res.get("login.login.bad.password"), wrong.getMessage());
		// An unauthenticated-user email built from a 24-character key is unknown to the server,
		// yet it gets the same message as a wrong password.
		Exception unknown = assertThrows(Exception.class, () -> new LoginUnauthenticatedTask(
				LoginContext.inst().calcUnauthenticatedUserEmail("ABCDEFGHIJKLMNOPQRSTUVWX"),
				LoginContext.inst().calcUnauthenticatedUserPassword()).call());
		assertEquals(Res.get("login.login.bad.password"), unknown.getMessage());
	}

	@Test
	void expiredTokenIsRefreshedOnlyWithAKnownRefreshToken() throws Exception {
		JSONObject stored = login(ALICE).toJson();
		// The stored auth is copied through a string, so the put leaves the stored object
		// unchanged. Setting created_at far in the past makes the token count as expired.
		LoginData expired = new LoginData(new JSONObject(stored.getJSONObject("auth").toString()).put("created_at", 1000),
				stored.getJSONObject("user"), null);

		// freshen trades the refresh token for a new access token and saves the new login data.
		LoginData fresh = LoginTaskUtil.freshen(expired).orElseThrow();
		assertNotEquals(expired.getAuthToken(), fresh.getAuthToken());
		assertTrue(fresh.getAuthExpiration().isAfter(Instant.now()));
		// The loginData pref holds encrypted JSON; decrypting it shows that the new access token
		// was saved.
		String saved = EncDec.decrypt(ServiceUtil.get(IPropertyService.class).loadPrefs("loginData"));
		assertEquals(fresh.getAuthToken(), new JSONObject(saved).getJSONObject("auth").getString("access_token"));
		// A login that has not expired comes back unchanged.
		assertEquals(Optional.of(fresh), LoginTaskUtil.freshen(fresh));

		// the refresh token was used up by the refresh above
		assertEquals(Optional.empty(), LoginTaskUtil.freshen(expired));
	}
}
