/*
 * Installs one handler for uncaught exceptions on every thread; it logs each error, then opens the
 * library's report dialog on the FX thread, where the user can add a comment and send it.
 */
package example;

import com.oe.common.framework.UncaughtExceptionDialog;
import com.oe.common.framework.UncaughtExceptionReporter;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows every uncaught exception of the program in the library's error dialog, from which the user
 * sends it, with a comment, to the error-report service.
 */
public class ErrorHandler {

	private static final Logger log = LoggerFactory.getLogger(ErrorHandler.class);

	static void install() {
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			log.error("Uncaught exception in " + thread.getName(), error);
			// The dialog is built inside runLater because the handler may run on any thread, while
			// FX nodes must be created on the application thread.
			Platform.runLater(() -> new UncaughtExceptionDialog("Notes", "Something went wrong: " + error,
					"Please tell us what you were doing when it happened, then send the report.", new UncaughtExceptionReporter(),
					error).show());
		});
	}
}
