/*
 * Gathers messages in the order they are added and joins them with newlines. format(header) puts
 * the header on its own line above them, so header H with messages a and b gives three lines: H,
 * a, b. With no messages, format gives an empty string.
 */
package com.oe.common.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects validation and save-error messages, and formats them as one text for a dialog.
 */
public class Concerns {

	private final List<String> messages = new ArrayList<>();

	public void add(String message) {
		messages.add(message);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	public boolean notEmpty() {
		return !messages.isEmpty();
	}

	public String format() {
		return String.join("\n", messages);
	}

	public String format(String header) {
		return header + "\n" + format();
	}
}
