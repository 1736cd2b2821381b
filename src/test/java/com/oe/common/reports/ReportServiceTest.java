/*
 * Tests report generation for a note opened through DocumentManager: the .docx and PDF written to
 * the report cache, the rendered preview, printing with no printer, reuse of cached files while
 * the note is unchanged, the failure for a document that is not open, and cache cleanup driven by
 * a size setting. The tests share the static note id created in open() and removed in close(), and
 * the cache directory. The licence is made VALID only around the one createNew call and set back
 * to INVALID right after.
 */
package com.oe.common.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;
import com.oe.common.framework.DocumentManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.project.ProjectManager;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;

import example.NoteDocument;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.image.ImageView;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 23: the report of an open note, generated into the report cache, and the cache cleanup.
 */
class ReportServiceTest {

	/**
	 * Built from the same path the service writes to, so File.equals can compare it with the PDF's
	 * parent directory.
	 */
	private static File cache;
	private static ClientDocumentId id;

	@BeforeAll
	static void open() throws Exception {
		TestEnv.init();
		cache = new File(OsUtil.getAppTmp(), "reports");
		File file = TestEnv.home.resolve("report-test/Weekly.note").toFile();
		Files.createDirectories(file.toPath().getParent());
		NoteDocument note = new NoteDocument();
		note.setText("First line\nSecond line");
		// A fresh NoteDocument is used here, so the refused attempt leaves the test note
		// untouched.
		Exception refused = assertThrows(Exception.class, () -> DocumentManager.inst().createNew(file, new NoteDocument()));
		assertEquals(Res.get("home.license.invalid.desc"), refused.getMessage());
		// Writing a new document is behind the licence: the test passes the check by its own call.
		ProjectManager.inst().licenseStateProperty().set(ProjectManager.LicenseState.VALID);
		try {
			DocumentManager.inst().createNew(file, note);
		} finally {
			// In finally, so the licence goes back to INVALID even when createNew throws.
			ProjectManager.inst().licenseStateProperty().set(ProjectManager.LicenseState.INVALID);
		}
		// The id is read only after createNew has run; every test and close() use it.
		id = note.getClientDocumentId();
	}

	@AfterAll
	static void close() {
		DocumentManager.inst().remove(id);
	}

	/**
	 * run() executes the task on the calling thread, so the following get() does not wait on
	 * another thread.
	 */
	private static GenerateReportTask generate(ClientDocumentId docId) throws Exception {
		GenerateReportTask task = new GenerateReportTask(new SimpleIntegerProperty(0), new ArrayList<>(), new ArrayList<>(),
				ReportType.COMPREHENSIVE, docId, 40);
		task.run();
		task.get();
		return task;
	}

	@Test
	void reportOfOpenNoteIsCachedAndPreviewed() throws Exception {
		GenerateReportTask task = generate(id);
		// The task's error message becomes the assertion message, so a failure shows why
		// generation failed.
		assertTrue(task.get(), task.getErrorMessage());
		List<File> files = task.getResultFiles();
		assertTrue(files.get(0).getName().endsWith(".docx") && files.get(1).getName().endsWith(".pdf"));
		assertEquals(cache, files.get(1).getParentFile());
		try (PDDocument pdf = PDDocument.load(files.get(1))) {
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text.contains("Weekly") && text.contains("Second line"), text);
		}
		List<ImageView> images = task.getResultImages();
		assertEquals(1, images.size());
		assertEquals(1, task.getPageResults());
		// 2000 px at 300 dpi is about 6.7 in, so an ordinary page passes, while at 72 dpi it would
		// be only a few hundred pixels wide.
		assertTrue(images.get(0).getImage().getWidth() > 2000, "rendered at 300 dpi");

		// No printer here: the JDK says so in a message box of its own instead of the print
		// dialog; closing it cancels the print job.
		closeAwtDialog();
		// The watcher from closeAwtDialog is already polling, because run() blocks until the
		// message box is closed.
		PrintPdfTask print = new PrintPdfTask(files.get(1));
		print.run();
		assertFalse(print.get());

		// unchanged: the cached files are reused, not written again
		long written = files.get(1).lastModified();
		// Waiting over a second means a rewrite would change lastModified even where file times
		// have one-second resolution.
		Thread.sleep(1100);
		assertEquals(files, generate(id).getResultFiles());
		assertEquals(written, files.get(1).lastModified());

		// changed: a report of its own
		NoteDocument note = (NoteDocument) DocumentManager.inst().get(id).get();
		// Editing the open document changes the report's input, so the next generate gives
		// different files.
		note.setText("Changed");
		assertNotEquals(files, generate(id).getResultFiles());
	}

	/**
	 * Polls every 100 ms for up to 300 rounds, about 30 s, and disposes the first showing Dialog
	 * on the Swing event thread. It is a daemon, so it never keeps the JVM alive if no dialog
	 * appears.
	 */
	private static void closeAwtDialog() {
		Thread thread = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				for (Window window : Window.getWindows()) {
					if (window instanceof Dialog && window.isShowing()) {
						SwingUtilities.invokeLater(window::dispose);
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	void documentNotOpenFailsWithMessage() throws Exception {
		// A path that was never opened in DocumentManager.
		GenerateReportTask task = generate(new ClientDocumentId("/nowhere/Missing.note"));
		assertFalse(task.get());
		// The message embeds the path through the format string.
		assertEquals(String.format(Res.get("docmgr.error.load.failed"), "/nowhere/Missing.note"), task.getErrorMessage());
		assertTrue(task.getResultFiles().isEmpty());
	}

	@Test
	void cleanupKeepsNewestBySetting() throws Exception {
		IPropertyService props = ServiceUtil.get(IPropertyService.class);
		// Saved so the finally block can restore the setting for other tests.
		String before = props.get("report.service.cache.size");
		// Emptied first, so the counts below see only the files written here.
		FileUtils.cleanDirectory(cache);
		long now = System.currentTimeMillis();
		// r0 is newest and each next file is a minute older: r1 at now-60 s up to r4 at now-240 s.
		// Even numbers are .pdf and odd ones .docx.
		for (int i = 0; i < 5; i++) {
			File f = new File(cache, "r" + i + (i % 2 == 0 ? ".pdf" : ".docx"));
			Files.writeString(f.toPath(), "x");
			f.setLastModified(now - i * 60_000L);
		}
		// Neither .pdf nor .docx: it survives a size of 2 but not a size of 0.
		File other = new File(cache, "notes.txt");
		Files.writeString(other.toPath(), "x");
		IReportService service = ServiceUtil.get(IReportService.class);
		try {
			// -1 removes nothing: all five reports plus notes.txt remain.
			props.put("report.service.cache.size", "-1");
			service.cleanup();
			assertEquals(6, cache.list().length);

			// 2 keeps the two newest reports, r0 and r1, and deletes r2 to r4.
			props.put("report.service.cache.size", "2");
			service.cleanup();
			assertEquals(Arrays.asList("notes.txt", "r0.pdf", "r1.docx"), sorted(cache.list()));

			// 0 empties the directory, notes.txt included.
			props.put("report.service.cache.size", "0");
			service.cleanup();
			assertEquals(0, cache.list().length);
		} finally {
			props.put("report.service.cache.size", before);
		}
	}

	/**
	 * File.list has no defined order, so names are sorted before comparing.
	 */
	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<>(Arrays.asList(names));
		list.sort(null);
		return list;
	}
}
