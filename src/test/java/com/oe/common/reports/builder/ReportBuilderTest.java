/*
 * Builds one report through ReportBuilder's chained calls, which write a .docx and a PDF together,
 * then reads both back with docx4j and PDFBox. The checks cover styles, paragraph count, table
 * cells, the image, the header and footer, and page orientation. build() writes both files under
 * the test home, and the last test works only in memory on the main document part.
 */
package com.oe.common.reports.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.TestEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.docx4j.XmlUtils;
import org.docx4j.model.structure.HeaderFooterPolicy;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.P;
import org.docx4j.wml.STPageOrientation;
import org.docx4j.wml.SectPr;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 24: a report built with styles, paragraphs, a table, an image, header and footer, written
 * as .docx and PDF, in portrait and landscape.
 */
class ReportBuilderTest {

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	private static File[] build(String name, boolean landscape) throws Exception {
		File docx = TestEnv.home.resolve(name + ".docx").toFile();
		File pdf = TestEnv.home.resolve(name + ".pdf").toFile();
		// Both streams are closed after buildReport, so the files are complete before they are
		// loaded.
		try (OutputStream word = new FileOutputStream(docx); OutputStream out = new FileOutputStream(pdf)) {
			ReportBuilder builder = new ReportBuilder(word, out, landscape);
			// then() returns to the builder so the character style can be added in the same chain.
			builder.addParagraphStyle("Heading").bold().fontSize(14).justify(JcEnumeration.CENTER).then()
					.addCharacterStyle("Strong").italic().color("AA0000");
			builder.header().addParagraph("").addText("Quarterly header", "");
			// In the PDF the PAGE field shows as 1, which is why "Page footer 1" is expected.
			builder.footer().addParagraph("").addText("Page footer ", "").addField("PAGE");
			builder.addParagraph("Heading", "Report title");
			// Each newline starts a new paragraph, the empty line included, which gives four
			// paragraphs here.
			builder.addParagraph("", "Line one\nLine two\n\nLine four").addText(" marked", "Strong");
			// Cells A and B share the first row, and addRow starts a second row that holds Cell C.
			builder.addTable("").addBorders("").addCell().addParagraph("", "Cell A").and().and().addCell()
					.addParagraph("", "Cell B").and().and().addRow().addCell().addParagraph("", "Cell C");
			// The image is looked up by name: the last test shows an unknown name is written as
			// error text.
			builder.addParagraph("").addImage("square.png", -1);
			builder.buildReport();
		}
		return new File[] { docx, pdf };
	}

	@Test
	void portraitReportReadsBack() throws Exception {
		File[] files = build("builder-portrait", false);

		WordprocessingMLPackage word = WordprocessingMLPackage.load(files[0]);
		MainDocumentPart main = word.getMainDocumentPart();
		assertEquals("paragraph", main.getStyleDefinitionsPart().getStyleById("Heading").getType());
		assertEquals("character", main.getStyleDefinitionsPart().getStyleById("Strong").getType());
		// title, four lines (the empty one included), the image paragraph
		assertEquals(6, main.getContent().stream().filter(o -> XmlUtils.unwrap(o) instanceof P).count());
		String xml = main.getXML();
		assertTrue(xml.contains("<w:rStyle w:val=\"Strong\"/>") && xml.contains("Cell C") && xml.contains("<w:drawing>"), xml);
		// The image must be stored as its own .png part of the package.
		assertTrue(word.getParts().getParts().keySet().stream().anyMatch(n -> n.getName().endsWith(".png")));
		HeaderFooterPolicy policy = word.getDocumentModel().getSections().get(0).getHeaderFooterPolicy();
		assertTrue(policy.getDefaultHeader().getXML().contains("Quarterly header"));
		assertTrue(policy.getDefaultFooter().getXML().contains("PAGE"));

		try (PDDocument pdf = PDDocument.load(files[1])) {
			// the PDF's spacing between runs is not kept: compared without blanks
			String text = new PDFTextStripper().getText(pdf).replaceAll("\\s", "");
			for (String s : new String[] { "Quarterly header", "Page footer 1", "Report title", "Line two", "Line four marked",
					"Cell A", "Cell B", "Cell C" }) {
				// Blanks are also removed from the expected text, matching the stripped PDF text.
				assertTrue(text.contains(s.replace(" ", "")), s + " in " + text);
			}
			// Any XObject on the first page is taken to be the image.
			assertTrue(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "the image");
			PDRectangle page = pdf.getPage(0).getMediaBox();
			assertTrue(page.getHeight() > page.getWidth());
		}
	}

	@Test
	void landscapeReportHasWidePages() throws Exception {
		File[] files = build("builder-landscape", true);

		// Orientation is read from the body's section properties.
		SectPr sectPr = WordprocessingMLPackage.load(files[0]).getMainDocumentPart().getJaxbElement().getBody().getSectPr();
		assertNotNull(sectPr.getPgSz());
		assertEquals(STPageOrientation.LANDSCAPE, sectPr.getPgSz().getOrient());
		try (PDDocument pdf = PDDocument.load(files[1])) {
			PDRectangle page = pdf.getPage(0).getMediaBox();
			assertTrue(page.getWidth() > page.getHeight());
			assertTrue(new PDFTextStripper().getText(pdf).contains("Cell C"));
		}
	}

	@Test
	void missingImageIsWrittenAsErrorText() throws Exception {
		// The constructor without a landscape flag, with outputs that discard everything.
		ReportBuilder builder = new ReportBuilder(OutputStream.nullOutputStream(), OutputStream.nullOutputStream());
		builder.addParagraph("").addImage("missing.png", -1);
		// The error text is already in the main part before buildReport is called.
		assertTrue(builder.getMain().getXML().contains("Error loading image: missing.png"));
	}
}
