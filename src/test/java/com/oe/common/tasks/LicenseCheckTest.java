/*
 * Exercises the licence check paths against the test server: the licence login started through
 * ProjectManager, CheckLicenseTask with and without stored login data, and LoginTaskUtil's count
 * of failed checks. SeedLogin supplies the seed users, the login helper and await. The tests read
 * back what the server recorded through ApiUsers.
 */
package com.oe.common.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.SeedLogin;
import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.project.ProjectManager;
import com.oe.common.project.ProjectManager.LicenseState;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.TaskUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.value.ChangeListener;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stub.server.ApiUsers;

class LicenseCheckTest extends SeedLogin {

	@Test
	void licenceLoginIsRefusedAndTheStateEndsInvalid() throws Exception {
		// A thread-safe list, because the listener can fire on a different thread from the test
		// thread that reads the list afterwards.
		List<LicenseState> states = new CopyOnWriteArrayList<>();
		ChangeListener<LicenseState> listener = (o, old, state) -> states.add(state);
		ProjectManager.inst().licenseStateProperty().addListener(listener);

		LoginUnauthenticatedTask task = ProjectManager.inst().checkLicense();
		TaskUtil.start(task);
		await(task::isDone);
		// Task state is published on the FX application thread, so the exception is read there
		// once the task is done.
		String message = TestEnv.onFx(() -> task.getException().getMessage());
		// The listener is removed before the asserts, so a failing assert leaves no listener on
		// the shared ProjectManager for later tests.
		ProjectManager.inst().licenseStateProperty().removeListener(listener);

		// There are exactly two transitions: CHECKING when the check starts, then INVALID once the
		// server refuses the licence login. The failure surfaces as the bad-password text.
		assertEquals(List.of(LicenseState.CHECKING, LicenseState.INVALID), states);
		assertEquals(Res.get("login.login.bad.password"), message);
	}

	@Test
	void checkWithoutStoredLoginIsNotSaved() throws Exception {
		// With no login data stored in the prefs, the status is NOT_SAVED.
		assertEquals(CheckLicenseTask.LicenseStatus.NOT_SAVED, new CheckLicenseTask("notes").call());
	}

	@Test
	void storedLoginIsRefusedByTheLicenceServerAndSupportIsTold() throws Exception {
		// Stands in for the login data a licensed session stored earlier: a seed user's login with
		// the licence answer it last had (refused, expired long ago), stored by this test's own call.
		LoginData stored = login(ALICE);
		stored.setLicenseAttributes(new JSONObject().put("result", CheckLicenseTask.LICENSE_LICENSE_NOT_FOUND)
				.put("expires_at", "2020-01-31"));
		stored.savePrefs();

		// The stored answer is refused again, so the status is INCORRECT and a mail to support is
		// recorded on the server.
		assertEquals(CheckLicenseTask.LicenseStatus.INCORRECT, new CheckLicenseTask("notes").call());

		List<JSONObject> mails = ApiUsers.of(TestEnv.server).supportMails;
		// The newest mail is the last one in the list.
		JSONObject last = mails.get(mails.size() - 1);
		assertEquals(ALICE, last.getString("email"));
		// The stored expiry date comes back in the mail body as a date-time at midnight.
		assertTrue(last.getString("body").startsWith("Current license status: INCORRECT, expires at 2020-01-31T00:00"),
				last.getString("body"));
	}

	@Test
	void failedChecksAreCountedUntilCleared() {
		// The count starts at zero only if nothing earlier in this JVM left failed checks behind.
		assertEquals(0, LoginTaskUtil.getFailedLicenseChecks());
		LoginTaskUtil.incFailedLicenseChecks();
		LoginTaskUtil.incFailedLicenseChecks();
		assertEquals(2, LoginTaskUtil.getFailedLicenseChecks());
		// Clearing the local licence info resets the counter as well.
		LoginTaskUtil.clearLocalLicenseInfo();
		assertEquals(0, LoginTaskUtil.getFailedLicenseChecks());
	}
}
