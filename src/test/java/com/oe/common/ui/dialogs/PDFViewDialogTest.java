/*
 * Builds a two-page PDF with PDFBox, opens it in PDFViewDialog and finds the page image and
 * buttons by walking the dialog's node tree. The save test drives the platform file chooser with
 * an AWT Robot and polls until the file appears. The print test sets the print.prohibited property
 * and restores it in finally.
 */
package com.oe.common.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;
import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 25: the PDF view shows the first page, saves the PDF, and offers printing unless it is
 * prohibited.
 */
class PDFViewDialogTest {

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	/** A PDF whose first page is wide and whose second page is tall. */
	private static PDDocument twoPages() {
		PDDocument doc = new PDDocument();
		// Sizes are in points, 72 to the inch. The second page has its sides swapped, so rendering
		// the wrong page would show up as 300 by 600.
		doc.addPage(new PDPage(new PDRectangle(144, 72)));
		doc.addPage(new PDPage(new PDRectangle(72, 144)));
		return doc;
	}

	private static Node find(Node node, Class<?> type, String text) {
		// A depth-first search that returns the first node of the given type, or, when text is
		// given, the first whose label equals it. A text match casts the node to Labeled, so type
		// must then be Labeled or a subclass.
		if (type.isInstance(node) && (text == null || text.equals(((Labeled) node).getText()))) {
			return node;
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				Node found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean showing(PDFViewDialog dialog) throws Exception {
		// The dialog is a node used as a scene root, so it counts as showing while some window
		// that is showing has it as its root.
		return TestEnv.onFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot() == dialog));
	}

	@Test
	void showsFirstPageAndSavesWhereChooserSays() throws Exception {
		File saved = TestEnv.home.resolve("Certificate.pdf").toFile();
		Files.deleteIfExists(saved.toPath());
		PDDocument doc = twoPages();
		// Built on the FX thread; the asserts below read the rendered page image as soon as the
		// constructor returns.
		PDFViewDialog dialog = TestEnv.onFx(() -> new PDFViewDialog(doc, 600, 400, "", "button-form"));
		ImageView page = (ImageView) find(dialog, ImageView.class, null);
		// the first page at 300 dpi: two inches by one
		assertEquals(600, page.getImage().getWidth());
		assertEquals(300, page.getImage().getHeight());

		// Queued without waiting, so the test thread stays free to answer the file chooser.
		Platform.runLater(dialog::showModal);
		ButtonBase save = (ButtonBase) find(dialog, Labeled.class, Res.get("report.button.save.pdf"));
		// Firing save opens the chooser; it is queued so this thread can go on to press Enter.
		Platform.runLater(save::fire);
		// The file chooser is the platform's own dialog: it opens in user.home with the name
		// Certificate.pdf, so Enter saves there. With no window manager it does not get the
		// keyboard focus: a frame shown and closed hands the focus back to the pointer.
		Robot robot = new Robot();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		robot.mouseMove((int) screen.getCenterX(), (int) screen.getCenterY());
		// Up to twenty rounds of about 1.2 seconds each, stopping as soon as the file exists.
		// Enter is pressed again each round in case the chooser was not yet open or focused.
		for (int i = 0; i < 20 && !saved.exists(); i++) {
			Thread.sleep(1000);
			Frame frame = new Frame();
			frame.setVisible(true);
			frame.dispose();
			Thread.sleep(200);
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
		}
		// Gives the dialog time to close after the save.
		Thread.sleep(500);
		// saved, then closed
		assertFalse(showing(dialog));
		// The saved file holds both pages, not only the one that was shown.
		try (PDDocument back = PDDocument.load(saved)) {
			assertEquals(2, back.getNumberOfPages());
		}
		doc.close();
	}

	@Test
	void printButtonOnlyWhenNotProhibited() throws Exception {
		IPropertyService props = ServiceUtil.get(IPropertyService.class);
		String print = Res.get("report.button.print");
		try (PDDocument doc = twoPages()) {
			// With nothing set, the print button is present.
			assertTrue(TestEnv.onFx(() -> find(new PDFViewDialog(doc, 600, 400, "", "button-form"), Labeled.class, print)) != null);
			props.put("print.prohibited", "true");
			assertTrue(TestEnv.onFx(() -> find(new PDFViewDialog(doc, 600, 400, "", "button-form"), Labeled.class, print)) == null);
		} finally {
			// Reset in finally, so a failing assert does not leave printing prohibited for other
			// tests.
			props.put("print.prohibited", "false");
		}
	}
}
