/*
 * Drives UncaughtExceptionDialog on the FX thread and counts the error reports that StandInServer
 * records in ApiNotices. show builds the dialog on the FX thread and waits for a window whose root
 * is the dialog. press fires a button found by its resolved label, and waitShowing polls until the
 * window appears or vanishes. The notice list is shared by the whole JVM, so each test compares
 * counts taken before and after.
 */
package com.oe.common.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.server.ApiNotices;

/**
 * Job 29: the error dialog asks for a comment and sends it with the error to the error-report
 * service. "Send and close" ends the JVM and is left out here.
 */
class UncaughtExceptionDialogTest {

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	private static UncaughtExceptionDialog show(Throwable error) throws Exception {
		UncaughtExceptionDialog dialog = TestEnv
				.onFx(() -> new UncaughtExceptionDialog("Notes", "Something went wrong", "What were you doing?", new UncaughtExceptionReporter(), error));
		dialog.show();
		assertTrue(waitShowing(dialog, true));
		return dialog;
	}

	private static boolean waitShowing(UncaughtExceptionDialog dialog, boolean showing) throws Exception {
		// Up to 100 checks 100 ms apart, about 10 s; false means the wanted state never came.
		for (int i = 0; i < 100; i++) {
			boolean now = TestEnv.onFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot() == dialog));
			if (now == showing) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static void press(UncaughtExceptionDialog dialog, String key) throws Exception {
		TestEnv.onFx(() -> {
			// get() throws when no button has the label, which fails the test here.
			dialog.lookupAll(".button").stream().map(Button.class::cast).filter(b -> Res.get(key).equals(b.getText())).findFirst()
					.get().fire();
			return null;
		});
	}

	@Test
	void commentRequiredThenSentWithTheError() throws Exception {
		List<JSONObject> notices = ApiNotices.of(TestEnv.server).notices;
		int before = notices.size();
		UncaughtExceptionDialog dialog = show(new IllegalStateException("state lost"));

		CompletableFuture<String> refusal = new CompletableFuture<>();
		// The watcher is set up before the press, so it is already polling when the refusal box
		// appears; it records the box's text and closes it with OK.
		TestEnv.whenShown(w -> w.getScene().getRoot() instanceof DialogPane, w -> {
			DialogPane pane = (DialogPane) w.getScene().getRoot();
			refusal.complete(pane.getContentText());
			((Button) pane.lookupButton(ButtonType.OK)).fire();
		});
		press(dialog, "app.unexpected.error.button.send_continue");
		// The refusal text is the needed-text message formatted with the label of the dont_send
		// button.
		assertEquals(String.format(Res.get("app.unexpected.error.text.needed"), Res.get("app.unexpected.error.button.dont_send")),
				refusal.get(30, TimeUnit.SECONDS));
		// Without a comment, nothing is sent.
		assertEquals(before, notices.size());

		TestEnv.onFx(() -> {
			((TextArea) dialog.lookup(".text-area")).setText("Saving a note");
			return null;
		});
		// With a comment entered, the same button sends the report and closes the dialog.
		press(dialog, "app.unexpected.error.button.send_continue");
		assertTrue(waitShowing(dialog, false));
		assertEquals(before + 1, notices.size());
		JSONObject error = notices.get(before).getJSONObject("error");
		assertEquals("java.lang.IllegalStateException", error.getString("class"));
		// The sent message is the exception message, a newline, and then the comment.
		assertEquals("state lost\nSaving a note", error.getString("message"));
	}

	@Test
	void dontSendCloses() throws Exception {
		int before = ApiNotices.of(TestEnv.server).notices.size();
		UncaughtExceptionDialog dialog = show(new RuntimeException("lost"));
		press(dialog, "app.unexpected.error.button.dont_send");
		assertTrue(waitShowing(dialog, false));
		// Declining sends nothing, yet still closes the dialog.
		assertEquals(before, ApiNotices.of(TestEnv.server).notices.size());
	}
}
