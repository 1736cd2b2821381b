/*
 * Drives LoginPasswordDialog through its login stages on the FX thread by filling the current
 * pane's fields, firing its buttons and answering the message boxes it opens. Child 1 of the
 * dialog is a VBox holding the current stage's pane, and child 2 is an HBox of buttons with
 * forward first and back second. Each test builds its own dialog into the dialog field, which
 * cleanUp closes before clearing LoginContext. Any server state a test changes is put back at the
 * end of that test.
 */
package com.oe.common.ui.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.ui.login.LoginDialogPane.LoginStage;
import com.oe.common.util.ServiceUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.server.ApiUsers;

class LoginDialogTest {

	/**
	 * This is the program's own property service, so values put here are seen by dialogs built
	 * afterwards.
	 */
	private final IPropertyService prop = ServiceUtil.get(IPropertyService.class);
	/**
	 * Every test must set this before cleanUp runs, because cleanUp closes it.
	 */
	private LoginPasswordDialog dialog;

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	@AfterEach
	void cleanUp() throws Exception {
		// Closed directly: the window's close request and Cancel stop the application.
		TestEnv.onFx(() -> {
			dialog.close();
			return null;
		});
		LoginContext.inst().clear();
	}

	private Button button(int index) {
		// The button row is reached by position, so any change to the dialog's child order breaks
		// every test here.
		return (Button) ((HBox) dialog.getChildren().get(2)).getChildren().get(index);
	}

	@SuppressWarnings("unchecked")
	private <T> T pane() throws Exception {
		// The cast is unchecked, so a wrong pane type only fails with ClassCastException where the
		// caller assigns the result.
		return TestEnv.onFx(() -> (T) ((VBox) dialog.getChildren().get(1)).getChildren().get(0));
	}

	/**
	 * Runs the action on the FX thread and waits for it, wrapping the Runnable in the
	 * value-returning form that onFx takes.
	 */
	private void fx(Runnable action) throws Exception {
		TestEnv.onFx(() -> {
			action.run();
			return null;
		});
	}

	/** Answers with OK the message box whose header or text is the given one. */
	private static CompletableFuture<Void> answer(String text) {
		CompletableFuture<Void> answered = new CompletableFuture<>();
		// The box is matched on either its header or its content text, so the caller need not know
		// which one a given message uses.
		TestEnv.whenShown(w -> w.getScene().getRoot() instanceof DialogPane
				&& (text.equals(((DialogPane) w.getScene().getRoot()).getHeaderText())
						|| text.equals(((DialogPane) w.getScene().getRoot()).getContentText())), w -> {
							((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
							// The future is completed after OK is fired, so a completed future
							// means the box was really answered.
							answered.complete(null);
						});
		return answered;
	}

	private void awaitStage(LoginStage stage) throws Exception {
		// Polls every 100 ms for up to about ten seconds, because a stage change that follows a
		// background task reaches the FX thread later. The final assert reports the stage that was
		// actually reached.
		for (int i = 0; i < 100 && TestEnv.onFx(dialog::getCurrentStage) != stage; i++) {
			Thread.sleep(100);
		}
		assertEquals(stage, TestEnv.onFx(dialog::getCurrentStage));
	}

	/**
	 * The user-state and request tasks need the unauthenticated login, which the program makes from
	 * the licence key and the stand-in refuses; a seed user's login stands in for it here.
	 */
	private static void loginUnauthenticated() throws Exception {
		new LoginUnauthenticatedTask("bob@example.com", "bob-pass").call();
	}

	@Test
	void wrongKeyAndBadEmailAreRefusedAndTheLicenceLoginFails() throws Exception {
		dialog = TestEnv.onFx(() -> new LoginPasswordDialog("notes"));
		// A new dialog opens at the licence key stage.
		assertEquals(LoginStage.LICENSE_CHECK, dialog.getCurrentStage());
		LicenseKeyPane keyPane = pane();
		CompletableFuture<Void> refused = answer(Res.get("login.license.invalid"));
		// The refusal box appears and is answered within the fire call, which is why refused is
		// already done when fx returns.
		fx(() -> {
			for (TextField segment : keyPane.txtSegments) {
				segment.setText("ABCD");
			}
			button(0).fire();
		});
		assertTrue(refused.isDone());
		assertEquals(LoginStage.LICENSE_CHECK, dialog.getCurrentStage());
		// A refused key is not stored.
		assertNull(prop.get("license.key"));

		// No valid key exists: the email pane is reached by setting the stage.
		fx(() -> dialog.setCurrentStage(LoginStage.EMAIL_CHECK));
		EmailPane emailPane = pane();
		CompletableFuture<Void> badEmail = answer(Res.get("login.bad.email.header"));
		fx(() -> {
			// Without an @ the address is refused at once, again within the fire call.
			emailPane.txtEmail.setText("alice.example.com");
			button(0).fire();
		});
		assertTrue(badEmail.isDone());

		// A well-formed email goes on to the licence login, which the server refuses in the
		// background. This answer is therefore awaited with a timeout instead of being checked at
		// once.
		CompletableFuture<Void> failed = answer(Res.get("login.context.failed"));
		fx(() -> {
			emailPane.txtEmail.setText("alice@example.com");
			button(0).fire();
		});
		failed.get(30, TimeUnit.SECONDS);
		// After the failure both the forward button and the pane are enabled again, so the user
		// can retry from the same stage.
		assertFalse(TestEnv.onFx(() -> button(0).isDisabled() || emailPane.isDisabled()));
		assertEquals(LoginStage.EMAIL_CHECK, dialog.getCurrentStage());
	}

	@Test
	void showReturnsTheCredentials() throws Exception {
		dialog = TestEnv.onFx(() -> new LoginPasswordDialog("notes"));
		fx(() -> {
			dialog.setCurrentEmail("alice@example.com");
			dialog.setCurrentStage(LoginStage.EMAIL_PASSWORD_CHECK);
		});
		EmailPasswordPane passwordPane = pane();
		// The password is filled in once the dialog's window shows, because show does not return
		// until the dialog closes.
		TestEnv.whenShown(w -> w.getScene().getRoot() == dialog, w -> {
			passwordPane.txtPassword.setText("alice-pass");
			button(0).fire();
		});
		Optional<RestClient.LoginPassword> shown = TestEnv.onFx(dialog::show);
		assertEquals("alice@example.com", shown.get().login);
		assertEquals("alice-pass", shown.get().password);

		// With autologin settings, show() returns them without showing the dialog.
		prop.put("autologin.username", "bob@example.com");
		// These settings are cleared in finally so that later dialogs show normally.
		prop.put("autologin.password", "bob-pass");
		try {
			LoginPasswordDialog auto = TestEnv.onFx(() -> new LoginPasswordDialog("notes"));
			Optional<RestClient.LoginPassword> autologin = TestEnv.onFx(auto::show);
			assertEquals("bob-pass", autologin.get().password);
		} finally {
			prop.put("autologin.username", null);
			prop.put("autologin.password", null);
		}
	}

	@Test
	void forgotPasswordAndNewUserRequestsAreRecorded() throws Exception {
		// The forgot-password and new-user tasks need an unauthenticated login, so one is made
		// before the dialog.
		loginUnauthenticated();
		dialog = TestEnv.onFx(() -> new LoginPasswordDialog("notes"));
		fx(() -> {
			dialog.setCurrentEmail("bob@example.com");
			dialog.setCurrentStage(LoginStage.EMAIL_PASSWORD_CHECK);
		});
		EmailPasswordPane passwordPane = pane();
		// The forgot link changes the stage at once, with no background step.
		fx(passwordPane.lnkForgot::fire);
		assertEquals(LoginStage.FORGOT_PASSWORD, dialog.getCurrentStage());
		CompletableFuture<Void> sent = answer(Res.get("login.password.reset.sent.header"));
		// Forward sends the reset request in the background. The sent box confirms it, and the
		// dialog then moves to RESET_PASSWORD.
		fx(button(0)::fire);
		sent.get(30, TimeUnit.SECONDS);
		awaitStage(LoginStage.RESET_PASSWORD);
		assertEquals("PasswordReset", TestEnv.server.users.get("bob@example.com").getString("user_state"));
		// Restores BOB's state on the server for other tests.
		TestEnv.server.users.get("bob@example.com").put("user_state", "UserExists");

		String email = "new.person@example.com";
		fx(() -> {
			dialog.setCurrentEmail(email);
			dialog.setCurrentStage(LoginStage.NEW_USER);
		});
		// The expected header is the message template filled with the new email.
		CompletableFuture<Void> requested = answer(String.format(Res.get("login.new.user.message.sent.header"), email));
		fx(button(0)::fire);
		requested.get(30, TimeUnit.SECONDS);
		awaitStage(LoginStage.EMAIL_CHECK);
		assertTrue(ApiUsers.of(TestEnv.server).userRequests.stream().anyMatch(r -> email.equals(r.getString("email"))));
		// Removes any server entry the request left for the email.
		TestEnv.server.users.remove(email);
	}

	@Test
	void backButtonsAndTheRejectedPane() throws Exception {
		dialog = TestEnv.onFx(() -> new LoginPasswordDialog("notes"));
		fx(() -> dialog.setCurrentStage(LoginStage.LOGIN_REJECTED));
		// The rejected pane offers no forward action.
		assertTrue(button(0).isDisabled());
		// Each key is a start stage and each value is where its back button leads.
		Map<LoginStage, LoginStage> backs = Map.of(LoginStage.LOGIN_REJECTED, LoginStage.EMAIL_CHECK,
				LoginStage.RESET_PASSWORD, LoginStage.EMAIL_CHECK, LoginStage.EMAIL_PASSWORD_CHECK,
				LoginStage.EMAIL_CHECK, LoginStage.FORGOT_PASSWORD, LoginStage.EMAIL_PASSWORD_CHECK);
		// Map.of gives no iteration order, but each pair sets its own start stage, so the order
		// does not matter.
		for (Map.Entry<LoginStage, LoginStage> back : backs.entrySet()) {
			fx(() -> {
				dialog.setCurrentStage(back.getKey());
				button(1).fire();
			});
			assertEquals(back.getValue(), dialog.getCurrentStage(), "back from " + back.getKey());
		}
	}
}
