/*
 * Tests VersionService's version string and its update check, and LogService's log paths. The
 * update URL is overridden in two ways. One points at a descriptor file written into TestEnv.home,
 * so only the offered version varies. The other points at a local server started on a free port.
 * Each expected message box is awaited through a future completed by a whenShown handler, with a
 * timeout.
 */
package com.oe.common.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.server.StandInServer;

/**
 * Jobs 30 and 31: the version, the update check against an update descriptor, the log paths.
 */
class VersionServiceTest {

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	/** A version service whose update descriptor offers the given version. */
	private static VersionService offering(String version) throws Exception {
		// Every entry attribute except newVersion is fixed, so the offered version decides whether
		// an update is seen.
		Path descriptor = TestEnv.home.resolve("updates.xml");
		Files.writeString(descriptor, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<updateDescriptor baseUrl=\"\">\n"
				+ "  <entry targetMediaFileId=\"750\" updatableVersionMin=\"\" updatableVersionMax=\"\" fileName=\"notes.sh\" newVersion=\""
				+ version + "\" newMediaFileId=\"750\" fileSize=\"1000\" bundledJre=\"\">\n    <comment />\n  </entry>\n</updateDescriptor>\n");
		// version.properties of an installed program names the descriptor's address; here it
		// is the file the test wrote
		return new VersionService() {
			@Override
			public String getUpdateURL() {
				return descriptor.toUri().toString();
			}
		};
	}

	/** Answers the next message box that the text picks out, and gives that text. */
	private static CompletableFuture<String> answer(Function<DialogPane, String> text, String expected) {
		// The handler completes the future, so the test can wait with a timeout instead of polling
		// for the dialog.
		CompletableFuture<String> shown = new CompletableFuture<>();
		// text picks which part of the pane to compare: content text for the info box, header text
		// for the failure box.
		TestEnv.whenShown(w -> w.getScene().getRoot() instanceof DialogPane && expected.equals(text.apply((DialogPane) w.getScene().getRoot())),
				w -> {
					shown.complete(expected);
					((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
				});
		return shown;
	}

	@Test
	void versionString() {
		assertEquals("Version 1.0 (build 1)", new VersionService().getVersionString());
	}

	@Test
	void sameVersionOnTheStandInNeedsNoUpdate() throws Exception {
		// Port 0 is passed and the actual port is read back, so the URL rewrite below uses it.
		StandInServer server = new StandInServer(0);
		server.start();
		try {
			CompletableFuture<String> info = answer(DialogPane::getContentText, Res.get("update.not.needed"));
			new VersionService() {
				@Override
				public String getUpdateURL() {
					// Swaps port 8765 in the default update URL for the running server's port.
					return super.getUpdateURL().replace(":8765/", ":" + server.getPort() + "/");
				}
			}.checkVersion();
			info.get(30, TimeUnit.SECONDS);
		} finally {
			server.stop();
		}
	}

	@Test
	void otherVersionStartsTheUpdaterWhichNeedsAnInstallation() throws Exception {
		CompletableFuture<String> info = answer(DialogPane::getContentText, Res.get("update.available"));
		// Starting the updater outside an installation shows this header after the
		// update-available box.
		CompletableFuture<String> failure = answer(DialogPane::getHeaderText, "Version check is not supported");
		offering("1.1.0.release").checkVersion();
		info.get(30, TimeUnit.SECONDS);
		failure.get(30, TimeUnit.SECONDS);
	}

	@Test
	void logPaths() {
		LogService logs = new LogService();
		// Logs go to .oe-common/logs under the user's home, with the file common.log.
		Path folder = Paths.get(System.getProperty("user.home"), ".oe-common", "logs");
		assertEquals(folder.resolve("common.log").toString(), logs.getLogFile());
		assertEquals(folder.toString(), logs.getLogsFolder());
	}
}
