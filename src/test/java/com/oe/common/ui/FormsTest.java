/*
 * Checks the key-typed filters that Forms installs on text fields, Forms.createLabel, TextUtil's
 * help wrapping and email check, and LocalDateConverter. Controls are built and typed into on the
 * FX thread through TestEnv.onFx.
 */
package com.oe.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;
import com.oe.common.util.LocalDateConverter;
import com.oe.common.util.TextUtil;

import java.time.LocalDate;

import javafx.event.Event;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FormsTest {

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	/** Types each character into the field; returns those that got past its event filters. */
	private static String type(TextField field, String chars) {
		StringBuilder passed = new StringBuilder();
		// This is a handler, not a filter, so it sees only the events the field's filters let
		// through: filters run before handlers, and a consumed event goes no further.
		field.addEventHandler(KeyEvent.KEY_TYPED, e -> passed.append(e.getCharacter()));
		for (char c : chars.toCharArray()) {
			// Each character is a separate KEY_TYPED event fired straight at the field, with no
			// modifier keys held.
			Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED,
					false, false, false, false));
		}
		return passed.toString();
	}

	@Test
	void inputFilters() throws Exception {
		TestEnv.onFx(() -> {
			TextField key = new TextField();
			Forms.installLicenseKeySegmentFilter(key);
			// From aB7#oO0! the filter drops the letters O and o, the digit 0 and the exclamation
			// mark.
			assertEquals("aB7#", type(key, "aB7#oO0!"));
			key.setText("ABCD");
			// A segment that already holds four characters takes no more.
			assertEquals("", type(key, "E"));
			key.selectAll();
			// The exception is when the typed character replaces a selection.
			assertEquals("E", type(key, "E"));

			TextField name = new TextField();
			Forms.installProjectNameFilter(name);
			// Slash, dot and hash are refused in project names; letters, digits, space, underscore
			// and hyphen pass.
			assertEquals("My proj_1-", type(name, "My proj_1-/.#"));

			TextField time = new TextField();
			time.addEventFilter(KeyEvent.KEY_TYPED, new Forms.TimeFilter(time));
			// TimeFilter lets digits and the colon through and drops letters.
			assertEquals("12:3", type(time, "12:3a"));

			assertNotNull(Forms.createLabel("Name", "A help text").getGraphic());
			return null;
		});
	}

	@Test
	void textUtil() {
		// Wrapping at width 8: "one two" (7 characters) fits, "three" moves to its own line, and
		// the existing newline is kept.
		assertEquals("one two\nthree\nfour", TextUtil.helpFormat("one two three\nfour", 8));
		assertEquals("", TextUtil.helpFormat(null, 8));
		assertTrue(TextUtil.isValidEmail("alice@example.com"));
		assertFalse(TextUtil.isValidEmail("alice@example"));
		assertFalse(TextUtil.isValidEmail("no mail"));
	}

	@Test
	void localDateConverter() {
		LocalDateConverter converter = new LocalDateConverter();
		LocalDate date = LocalDate.of(2024, 2, 29);
		assertEquals(date, converter.fromString(converter.toString(date)));
		assertEquals("", converter.toString(null));
		// Text that cannot be parsed falls back to today rather than null.
		assertEquals(LocalDate.now(), converter.fromString("not a date"));
	}
}
