/*
 * Runs the user-state and request tasks against TestEnv.server, using a seed user's
 * unauthenticated login set up once for the class. Requests are checked through what ApiUsers
 * recorded and through GetUserStateTask. clear restores BOB's state, which the password request
 * changes, so later classes see the server as seeded.
 */
package com.oe.common.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oe.common.SeedLogin;
import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.server.ApiUsers;

class UserRequestsTest {

	@BeforeAll
	static void init() throws Exception {
		TestEnv.init();
		// The licence login never gives the unauthenticated token these requests carry: this call
		// sets a seed user's login data as LoginContext's unauthenticated user instead.
		SeedLogin.login(SeedLogin.ALICE);
	}

	@AfterAll
	static void clear() {
		// Undoes newPasswordRequestResetsTheUser, which leaves BOB in PasswordReset.
		TestEnv.server.users.get(SeedLogin.BOB).put("user_state", "UserExists");
		LoginContext.inst().clear();
	}

	private static UserState state(String email) throws Exception {
		return new GetUserStateTask(email, "notes").call();
	}

	@Test
	void userStateAndProvider() throws Exception {
		GetUserStateTask task = new GetUserStateTask("octo@example.com", "notes");
		assertEquals(UserState.UserExists, task.call());
		// The provider can be read from the task once call has run.
		assertEquals(AuthService.GITHUB, task.getAuthService());
		assertEquals(UserState.Rejected, state("rejected@example.com"));
		assertEquals(UserState.NoUser, state("nobody@example.com"));
	}

	@Test
	void newUserRequestIsRecordedAndAKnownEmailIsRefused() throws Exception {
		new RequestNewUserTask("carol@example.com", "Mona Manager", "notes").call();

		List<JSONObject> requests = ApiUsers.of(TestEnv.server).userRequests;
		JSONObject last = requests.get(requests.size() - 1);
		assertEquals("carol@example.com", last.getString("email"));
		assertEquals("Mona Manager", last.getString("manager_name"));
		// A recorded request puts the new email in AwaitingApprovals.
		assertEquals(UserState.AwaitingApprovals, state("carol@example.com"));

		// An email that already belongs to a user is refused with the email-taken text.
		Exception taken = assertThrows(Exception.class,
				() -> new RequestNewUserTask(SeedLogin.BOB, "Mona Manager", "notes").call());
		assertEquals(Res.get("httputil.error.email.taken"), taken.getMessage());
	}

	@Test
	void newPasswordRequestResetsTheUser() throws Exception {
		new RequestNewPasswordTask(SeedLogin.BOB).call();
		// A password request moves the user to PasswordReset.
		assertEquals(UserState.PasswordReset, state(SeedLogin.BOB));
	}
}
