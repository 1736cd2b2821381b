/*
 * Checks that every bundle key the main sources pass as a string literal to Res.get exists in the
 * Res bundle. The sources are read from the relative path src/main/java, so the test must run from
 * the project root.
 */
package com.oe.common.bundles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BundleKeysTest {

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	@Test
	void everyKeyTheSourcesReadIsInTheBundle() throws Exception {
		// These four keys are checked in addition to those the scan finds.
		Set<String> keys = new TreeSet<>(List.of("appcontrol.logout.opendoc", "appcontrol.logout.opendocs",
				"appcontrol.exit.opendoc", "appcontrol.exit.opendocs"));
		// Matches only Res.get with a single string literal; keys built at run time or passed in
		// variables are not seen.
		Pattern literal = Pattern.compile("Res\\.get\\(\\s*\"([^\"]+)\"\\s*\\)");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				Matcher m = literal.matcher(Files.readString(file));
				while (m.find()) {
					keys.add(m.group(1));
				}
			}
		}
		Set<String> missing = new TreeSet<>(keys);
		missing.removeIf(Res.getBundle()::containsKey);
		assertEquals(Set.of(), missing);
		// The lower bound on the count keeps a scan that finds few or no files from passing.
		assertTrue(keys.size() > 80, "keys found: " + keys.size());
	}
}
