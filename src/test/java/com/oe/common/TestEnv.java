package com.oe.common;

import example.ExampleServices;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.stage.Window;

import stub.server.StandInServer;

/**
 * One set-up for all tests of the JVM, as a program does it: the stand-in server on a free port,
 * the example's settings pointing at it, its services registered before any library class that
 * reads them, and the JavaFX toolkit. user.home is a folder under target/ (see the pom).
 */
public class TestEnv {

	public static StandInServer server;
	public static Path home;
	public static Path appFile;
	public static Path userFile;

	public static synchronized void init() {
		if (server != null) {
			return;
		}
		CountDownLatch started = new CountDownLatch(1);
		Platform.startup(started::countDown);
		Platform.setImplicitExit(false);
		try {
			started.await();
		} catch (InterruptedException ex) {
			throw new IllegalStateException(ex);
		}
		try {
			home = Paths.get(System.getProperty("user.home"));
			Files.createDirectories(home);
			server = new StandInServer(0);
			server.start();
			Properties app = new Properties();
			app.load(TestEnv.class.getResourceAsStream("/application.properties"));
			app.putAll(server.settings());
			appFile = home.resolve("application.properties");
			userFile = home.resolve("client.properties");
			try (Writer writer = new FileWriter(appFile.toFile())) {
				app.store(writer, null);
			}
			Files.deleteIfExists(userFile);
			ExampleServices.register(userFile.toString(), appFile.toString());
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Runs the call on the FX thread and waits for its result.
	 */
	public static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/**
	 * From a background thread, waits until a showing window matches, then runs the action on it
	 * on the FX thread. Used to answer dialogs that the code under test shows modally.
	 */
	public static void whenShown(Predicate<Window> match, Consumer<Window> action) {
		Thread thread = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				try {
					Window window = onFx(() -> Window.getWindows().stream().filter(Window::isShowing).filter(match)
							.findFirst().orElse(null));
					if (window != null) {
						Platform.runLater(() -> action.accept(window));
						return;
					}
					Thread.sleep(100);
				} catch (Exception ex) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
