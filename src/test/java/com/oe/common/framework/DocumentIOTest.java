/*
 * Tests NoteDocument persistence through IO and DocumentManager: a text round trip, loading from
 * disk, and the two refusals of load. The note's text holds a newline, angle brackets and an
 * ampersand, so escaping is exercised. note() builds a fresh, equal instance on each call, so
 * comparisons are by value.
 */
package com.oe.common.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;
import com.oe.common.model.IClientDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.NoteDocument;

class DocumentIOTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	private static NoteDocument note() {
		NoteDocument note = new NoteDocument();
		note.documentSetName("Plan");
		note.setText("Line one\nand <two> & more");
		return note;
	}

	@Test
	void xmlRoundTripAndLoad() throws Exception {
		String xml = IO.writeToText(note());
		// The written XML carries XmlVersion 1, the version the refusal test below raises to 2.
		assertTrue(xml.contains("<XmlVersion>1</XmlVersion>"));
		assertEquals(note(), IO.readFromText(NoteDocument.class, xml));

		Files.createDirectories(dir.resolve("project"));
		File file = dir.resolve("project/plan.note").toFile();
		IO.write(note(), file.getPath());
		// Loading registers the document with DocumentManager, and its file path becomes the
		// client document id.
		IClientDocument loaded = DocumentManager.inst().load(file, NoteDocument.class);
		try {
			assertEquals(note(), loaded);
			assertEquals(file.getPath(), loaded.getClientDocumentId().getValue());
		} finally {
			// Removed in finally, so the document does not stay registered in the shared
			// DocumentManager for later tests.
			DocumentManager.inst().remove(loaded.getClientDocumentId());
		}
	}

	@Test
	void loadRefusesAWrongSuffixAndAnUnknownVersion() throws Exception {
		Files.createDirectories(dir.resolve("project"));
		String xml = IO.writeToText(note());
		// Valid content under a .txt name, so the suffix alone causes the refusal, whose message
		// names the expected .note.
		File txt = Files.writeString(dir.resolve("project/plan.txt"), xml).toFile();
		IOException suffix = assertThrows(IOException.class, () -> DocumentManager.inst().load(txt, NoteDocument.class));
		assertEquals(String.format(Res.get("docmgr.error.suffix"), ".note"), suffix.getMessage());

		File newer = Files.writeString(dir.resolve("project/newer.note"),
				xml.replace("<XmlVersion>1<", "<XmlVersion>2<")).toFile();
		IOException version = assertThrows(IOException.class, () -> DocumentManager.inst().load(newer, NoteDocument.class));
		assertEquals(Res.get("docmgr.error.version"), version.getMessage());
	}
}
