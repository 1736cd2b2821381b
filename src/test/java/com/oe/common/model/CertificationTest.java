/*
 * Tests where a signed-in user's certification is stored: in the server property
 * user_certification_<id>, among the user's training results, and in local prefs. property reads
 * that property with the user's token. Any failure, including a missing property, becomes an empty
 * object, so await can poll on it. The class extends SeedLogin, so the login is cleared after each
 * test.
 */
package com.oe.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.SeedLogin;
import com.oe.common.TestEnv;
import com.oe.common.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CertificationTest extends SeedLogin {

	private static JSONObject property(LoginData login) {
		try {
			return new JSONObject(HttpUtil.getResult(HttpUtil.buildRequest("v1/properties/user_certification_" + login.getUser().getId(),
					login.getAuthToken()).get()));
		} catch (Exception ex) {
			return new JSONObject();
		}
	}

	@Test
	void certificationIsSavedAndReadBack() throws Exception {
		// behind the licence: a seed user's login data set on LoginContext by this test
		LoginData bob = login(BOB);
		LoginContext.inst().setAuthUser(bob);
		JSONObject passed = new JSONObject().put("quizStatus", "passed").put("quizDate", "2024-05-01");
		bob.setCertification(passed);
		bob.saveCertification();
		// Saving is not finished when the call returns, so the property is polled until it is
		// written; lock_version 0 marks its first version.
		await(() -> property(bob).has("string_value"));
		assertEquals(passed.toString(), property(bob).getString("string_value"));
		assertEquals(0, property(bob).getInt("lock_version"));

		// A new login brings the certification back without an explicit load.
		LoginData again = login(BOB);
		assertEquals(passed.toString(), again.getCertification().toString());
		again.setCertification(new JSONObject());
		again.loadCertification();
		assertEquals(passed.toString(), again.getCertification().toString());
		// what was read is saved again: a second training result, and the property updated
		await(() -> property(bob).optInt("lock_version") == 1);
		// The server's record of BOB now holds two training results, and the later one has the
		// higher id.
		JSONArray results = TestEnv.server.users.get(BOB).getJSONArray("training_results");
		assertEquals(2, results.length());
		assertTrue(results.getJSONObject(1).getLong("id") > results.getJSONObject(0).getLong("id"));
	}

	@Test
	void savedCertificationIsUsedWhenTheServerHasNone() throws Exception {
		LoginData alice = login(ALICE);
		LoginContext.inst().setAuthUser(alice);
		JSONObject passed = new JSONObject().put("quizStatus", "passed").put("quizDate", "2024-06-01");
		alice.setCertification(passed);
		// savePrefs keeps the certification locally; after clearing it, loading brings back the
		// saved value while the server has none for ALICE.
		alice.savePrefs();
		alice.setCertification(new JSONObject());
		alice.loadCertification();
		assertEquals(passed.toString(), alice.getCertification().toString());
		// The loaded value also reaches the server property in time.
		await(() -> property(alice).has("string_value"));
	}

	@Test
	void certificationIsTheResultWithTheHighestId() {
		JSONObject user = new JSONObject().put("training_results", new JSONArray()
				.put(new JSONObject().put("id", 9).put("results", new JSONObject().put("n", 9)))
				.put(new JSONObject().put("id", 10).put("results", new JSONObject().put("n", 10)))
				.put(new JSONObject().put("id", 2).put("results", new JSONObject().put("n", 2))));
		// The entry with the highest id wins, not the last one in the array: ids 9, 10 and 2 give
		// n = 10.
		assertEquals(10, TrainingResults.findCertificationInfo(user).getInt("n"));
		// No array, or an empty one, gives an empty object rather than null.
		assertTrue(TrainingResults.findCertificationInfo(new JSONObject()).isEmpty());
		assertTrue(TrainingResults.findCertificationInfo(new JSONObject().put("training_results", new JSONArray())).isEmpty());
	}
}
