/*
 * Tests RestClient against the test server with seed users logged in through SeedLogin. A valid
 * login survives checkLogin, and logout clears both the user and the saved login prefs. With no
 * user set, checkLogin opens a LoginPasswordDialog, and closing that dialog ends in
 * NotLoggedInException. A support mail reaches the server with its fields intact.
 */
package com.oe.common.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oe.common.SeedLogin;
import com.oe.common.TestEnv;
import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.ServiceUtil;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javafx.stage.Stage;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stub.server.ApiUsers;

class RestClientTest extends SeedLogin {

	@Test
	void checkLoginKeepsAValidLoginAndLogoutClearsIt() throws Exception {
		// behind the licence: a seed user's login data set on LoginContext by this test
		LoginData alice = login(ALICE);
		LoginContext.inst().setAuthUser(alice);
		// Saving the prefs first lets the test see logout clear them.
		alice.savePrefs();

		RestClient.getInstance().checkLogin();
		assertSame(alice, LoginContext.inst().getAuthUser());

		RestClient.getInstance().logout();
		assertNull(LoginContext.inst().getAuthUser());
		assertEquals("", ServiceUtil.get(IPropertyService.class).loadPrefs("loginData"));
	}

	@Test
	void checkLoginWithoutLoginAsksAndAClosedDialogThrows() {
		// Closes the login dialog as soon as it appears, so checkLogin gets no credentials.
		TestEnv.whenShown(w -> w instanceof Stage && w.getScene().getRoot() instanceof LoginPasswordDialog,
				w -> ((Stage) w).close());
		// onFx wraps the exception from the FX thread, so the cause is checked.
		ExecutionException ex = assertThrows(ExecutionException.class, () -> TestEnv.onFx(() -> {
			RestClient.getInstance().checkLogin();
			return null;
		}));
		assertInstanceOf(NotLoggedInException.class, ex.getCause());
	}

	@Test
	void supportMailReachesTheServer() throws Exception {
		// behind the licence: a seed user's login data set on LoginContext by this test
		LoginContext.inst().setAuthUser(login(ALICE));

		Response response = RestClient.sendSupportEmail("Printer", "The report does not print.");

		assertEquals(200, response.getStatus());
		// The server records mails in order, so the last entry is the one just sent.
		List<JSONObject> mails = ApiUsers.of(TestEnv.server).supportMails;
		JSONObject last = mails.get(mails.size() - 1);
		assertEquals(ALICE, last.getString("email"));
		assertEquals("Printer", last.getString("subject"));
		assertEquals("The report does not print.", last.getString("body"));
	}
}
