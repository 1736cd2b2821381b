/*
 * Shows a modal window that asks the user to describe an unexpected error, then sends the
 * throwable with that description through an UncaughtExceptionReporter. The constructor builds the
 * whole window, and show displays it later on the JavaFX thread. Sending runs in a background
 * CommonTask. When the send succeeds, the window closes, or the application stops if the
 * send-and-close button started it. When it fails, the failure is only logged.
 */
package com.oe.common.framework;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;

import io.honeybadger.reporter.NoticeReportResult;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncaughtExceptionDialog extends VBox {

	private static final Logger log = LoggerFactory.getLogger(UncaughtExceptionDialog.class);

	private final UncaughtExceptionReporter honeyBadgerReporter;
	private final Throwable throwable;
	private final Stage stage;
	private final TextArea txtComment = new TextArea();

	private final ProgressIndicator indicator = new ProgressIndicator();
	private final Button sendAndClose;
	private final Button sendAndContinue;
	private final VBox content;
	private final Label thanks;

	private final Button dontSend;

	public UncaughtExceptionDialog(String title, String header, String msg, UncaughtExceptionReporter honeyBadgerReporter,
			Throwable throwable) {

		super(10);
		this.setPadding(new Insets(10));

		this.honeyBadgerReporter = honeyBadgerReporter;
		this.throwable = throwable;

		// A Stage must be created on the JavaFX application thread, so the dialog must be
		// constructed there.
		final Scene scene = new Scene(this);
		scene.getStylesheets().add(Const.STYLE_CSS);

		stage = new Stage(StageStyle.DECORATED);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setResizable(true);
		stage.setMinWidth(650);
		stage.setMinHeight(450);
		stage.setScene(scene);
		stage.setTitle(title);
		// Consuming the close request disables the window's close control, so the dialog closes
		// only through the don't-send button or a successful send.
		stage.setOnCloseRequest(e -> e.consume());

		sendAndClose = new Button(Res.get("app.unexpected.error.button.send_close"));
		sendAndClose.setDefaultButton(true);

		sendAndContinue = new Button(Res.get("app.unexpected.error.button.send_continue"));

		thanks = new Label(Res.get("app.unexpected.error.thanks"));

		dontSend = new Button(Res.get("app.unexpected.error.button.dont_send"));

		HBox buttons = new HBox(10);
		HBox spacer = new HBox();
		// The spacer grows to push the send buttons to the right, leaving the don't-send button
		// and the progress indicator on the left.
		buttons.getChildren().addAll(dontSend, indicator, spacer, sendAndClose, sendAndContinue);
		HBox.setHgrow(spacer, Priority.ALWAYS);
		buttons.setAlignment(Pos.CENTER_RIGHT);

		thanks.setVisible(false);

		indicator.setVisible(false);

		// The send-and-close button sends the report and then stops the application. The
		// send-and-continue button sends it and only closes the dialog.
		sendAndClose.setOnAction(e -> sendError(true));
		sendAndContinue.setOnAction(e -> sendError(false));
		dontSend.setOnAction(e -> dontSendError());
		txtComment.setWrapText(true);

		content = new VBox(10);
		Label lblMsg = new Label(msg);
		lblMsg.setWrapText(true);

		Label lblHeader = new Label(header);
		lblHeader.setStyle("-fx-font-weight: bold");
		content.getChildren().addAll(lblHeader, lblMsg, txtComment);
		VBox.setVgrow(txtComment, Priority.ALWAYS);
		this.getChildren().add(this.content);
		this.getChildren().add(buttons);
		VBox.setVgrow(this.content, Priority.ALWAYS);

	}

	private void dontSendError() {
		stage.close();
	}

	private void sendError(boolean shutdown) {

		// A blank or whitespace-only comment blocks sending; the message names the don't-send
		// button as the way out.
		if (txtComment.getText().trim().isEmpty()) {
			Message.info(Res.get("message.title.question"),
					String.format(Res.get("app.unexpected.error.text.needed"), Res.get("app.unexpected.error.button.dont_send")));
			return;
		}

		// lock the dialog while the report is being sent
		thanks.setVisible(true);
		indicator.setVisible(true);
		// The don't-send button stays enabled, so the user can still close the dialog if the send
		// hangs or fails.
		sendAndClose.setDisable(true);
		sendAndContinue.setDisable(true);
		content.setDisable(true);

		CommonTask task = new CommonTask(throwable.getClass().getSimpleName(), "send_report") {

			@Override
			protected Object call() throws Exception {
				// Runs off the JavaFX thread; the comment text is read here, and the disabled
				// content keeps it from changing meanwhile.
				NoticeReportResult result = honeyBadgerReporter.reportError(throwable, txtComment.getText());
				log.error("Sent error notification to Honeybadger with user comment: " + txtComment.getText()
						+ "\nSending result: " + result.toString());
				return null;
			}
		};

		task.setOnSucceeded(e -> {
			if (shutdown) {
				TaskUtil.stopApp();
			} else {
				stage.close();
			}
		});

		// On failure the dialog stays open with both send buttons disabled, and only the log
		// records the failure.
		task.setOnFailed(e -> log.error("Couldn't sent error notification to Honeybadger: ", task.getException()));

		TaskUtil.start(task);
	}

	public void show() {
		// runLater makes show return at once; showAndWait then blocks within the JavaFX thread's
		// nested event loop until the stage closes.
		Platform.runLater(() -> {
			stage.centerOnScreen();
			stage.showAndWait();
		});
	}
}
