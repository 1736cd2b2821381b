/*
 * Entry point that hands control to JavaFX, which then creates ExampleApp and calls its init and
 * start.
 */
package example;

import javafx.application.Application;

/**
 * Starts the example; JavaFX on the class path needs a main class that is not the Application.
 */
public class Launcher {

	public static void main(String[] args) {
		Application.launch(ExampleApp.class, args);
	}
}
