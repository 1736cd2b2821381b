/*
 * Checks PropertyService's two layers: defaults read from an app file, user values saved to a
 * separate user file and preferred by get. getOrDefault converts the stored text to the default's
 * type. Values that equal the default are dropped from the user file. Also checks the prefs store
 * for login data and a missing app file.
 */
package com.oe.common.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyServiceTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	@Test
	void userLayerOverAppDefaultsIsSavedToTheUserFile() throws Exception {
		Path app = dir.resolve("app.properties");
		Path user = dir.resolve("user.properties");
		Files.writeString(app, "name=app\nflag=true\ncount=5\nratio=2.5\n");
		// The constructor takes the user file first and the app file second.
		PropertyService props = new PropertyService(user.toString(), app.toString());

		assertEquals("app", props.get("name"));
		assertNull(props.get("missing"));
		assertEquals("x", props.getOrDefault("missing", "x"));
		assertEquals(5, props.getOrDefault("count", 0));
		// "app" does not convert to the Integer default, so the default 7 comes back.
		assertEquals(7, props.getOrDefault("name", 7));
		assertEquals(2.5, props.getOrDefault("ratio", 0.0));
		assertTrue(props.isTrue("flag"));
		assertFalse(props.isTrue("missing"));

		props.put("name", "mine");
		props.put("extra", "1");
		// save writes the user layer only; the app file is never changed.
		props.save();
		assertEquals("mine", props.get("name"));
		assertTrue(Files.readString(user).contains("extra"));

		PropertyService reread = new PropertyService(user.toString(), app.toString());
		assertEquals("mine", reread.get("name"));
		assertEquals("1", reread.get("extra"));
		// a user value equal to the default is dropped from the user file
		reread.put("name", "app");
		assertEquals("app", reread.get("name"));
		// The file is read without a save call, so put alone rewrote it here.
		assertFalse(Files.readString(user).contains("name"));
	}

	@Test
	void prefsAreKeptAndLoginDataCleared() throws Exception {
		Path app = Files.writeString(dir.resolve("a.properties"), "");
		PropertyService props = new PropertyService(dir.resolve("u.properties").toString(), app.toString());
		props.savePrefs("loginData", "secret");
		assertEquals("secret", props.loadPrefs("loginData"));
		// After clearing, the login-data pref reads back as an empty string, not null.
		props.clearLoginDataPrefs();
		assertEquals("", props.loadPrefs("loginData"));
	}

	@Test
	void missingAppFileGivesEmptyDefaults() {
		// A missing app file gives empty defaults rather than an exception, and put still works.
		PropertyService props = new PropertyService(dir.resolve("u.properties").toString(), dir.resolve("none.properties").toString());
		assertNull(props.get("name"));
		props.put("name", "mine");
		assertEquals("mine", props.get("name"));
	}
}
