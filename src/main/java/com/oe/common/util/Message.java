/*
 * Shows modal JavaFX alerts for errors, information, confirmations and exceptions. Every public
 * method goes through create, which builds the Alert, and through onFxThread, which shows it on
 * the JavaFX application thread. On that thread the box is shown directly. From any other thread
 * the work is queued with Platform.runLater, and the caller blocks on a FutureTask until the box
 * closes. Titles come from Res bundle keys, and the one-argument variants use their argument as a
 * key when the bundle has it and as literal text otherwise.
 */
package com.oe.common.util;

import com.oe.common.bundles.Res;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal message boxes. They may be called from any thread: off the FX thread the call waits
 * until the box is closed on the FX thread.
 */
public class Message {

	private static final Logger log = LoggerFactory.getLogger(Message.class);

	public static void error(String messageOrKey) {
		error(Res.get("message.title.error"), Res.getOrDefault(messageOrKey, messageOrKey));
	}

	public static void error(String title, String message) {
		error(title, null, message);
	}

	public static void error(String title, String header, String message) {
		show(AlertType.ERROR, title, header, message);
	}

	/**
	 * Shows the message with the exception the task failed with.
	 */
	public static void error(Worker<?> task, String message) {
		// getException is null when the task did not fail, and the box then has an empty body.
		Throwable ex = task.getException();
		error(Res.get("message.title.error"), message, ex == null ? "" : ex.getMessage());
	}

	public static void internalError(String messageOrKey) {
		error(Res.get("message.title.internal.error"), Res.getOrDefault(messageOrKey, messageOrKey));
	}

	public static void info(String title, String message) {
		info(title, null, message);
	}

	public static void info(String title, String header, String message) {
		show(AlertType.INFORMATION, title, header, message);
	}

	public static boolean confirm(String title, String message) {
		return confirm(title, null, message);
	}

	public static boolean confirm(String title, String header, String message) {
		// True only for OK: closing the box without a button maps to CANCEL in show, and a null
		// from onFxThread after a failure also gives false.
		return show(AlertType.CONFIRMATION, title, header, message) == ButtonType.OK;
	}

	public static void exception(String message, Throwable t) {
		log.error(message, t);
		StringWriter trace = new StringWriter();
		// The trace is rendered to text on the calling thread before the FX work is queued;
		// String.valueOf below shows a null exception message as the text null.
		t.printStackTrace(new PrintWriter(trace));
		onFxThread(() -> {
			Alert alert = create(AlertType.ERROR, Res.get("message.title.error"), message, String.valueOf(t.getMessage()));
			TextArea area = new TextArea(trace.toString());
			area.setEditable(false);
			alert.getDialogPane().setExpandableContent(area);
			alert.showAndWait();
			return null;
		});
	}

	private static ButtonType show(AlertType type, String title, String header, String message) {
		return onFxThread(() -> create(type, title, header, message).showAndWait().orElse(ButtonType.CANCEL));
	}

	private static Alert create(AlertType type, String title, String header, String message) {
		Alert alert = new Alert(type, message);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setResizable(true);
		return alert;
	}

	private static <T> T onFxThread(Supplier<T> supplier) {
		if (Platform.isFxApplicationThread()) {
			return supplier.get();
		}
		// FutureTask adapts the Supplier to a Runnable that Platform.runLater can queue, and lets
		// the caller block on its result.
		FutureTask<T> task = new FutureTask<>(supplier::get);
		Platform.runLater(task);
		try {
			// Blocks until the FX thread has run the supplier, which for a modal box means until
			// it is closed; interruption or an exception from the supplier is logged and becomes
			// null.
			return task.get();
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return null;
		}
	}
}
