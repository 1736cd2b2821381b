/*
 * The instance that is registered has only null fields and serves as a factory. createGenerator
 * returns a fresh generator bound to two output paths and one note, and that generator's generate
 * call writes both files in one pass.
 */
package example;

import com.oe.common.model.IClientDocument;
import com.oe.common.reports.IReportGenerator;
import com.oe.common.reports.ReportType;
import com.oe.common.reports.builder.ReportBuilder;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes the report of a note with the library's ReportBuilder: its name as the title, its text
 * below, one paragraph a line. The registered instance is the factory; each createGenerator call
 * gives a generator of its own.
 */
public class ExampleReportGenerator implements IReportGenerator {

	private final String wordFilePath;
	private final String pdfFilePath;
	private final NoteDocument note;

	/**
	 * The public no-argument form exists for the factory registration; generate is meant only for
	 * instances returned by createGenerator.
	 */
	public ExampleReportGenerator() {
		this(null, null, null);
	}

	private ExampleReportGenerator(String wordFilePath, String pdfFilePath, NoteDocument note) {
		this.wordFilePath = wordFilePath;
		this.pdfFilePath = pdfFilePath;
		this.note = note;
	}

	@Override
	public IReportGenerator createGenerator(String wordFilePath, String pdfFilePath, IClientDocument document, ReportType type) {
		// The report type is ignored, so every type produces the same report; the cast assumes a
		// NoteDocument.
		return new ExampleReportGenerator(wordFilePath, pdfFilePath, (NoteDocument) document);
	}

	@Override
	public void generate() throws Exception {
		// Both streams close when the try ends, after buildReport, even when building fails.
		try (OutputStream word = new FileOutputStream(wordFilePath); OutputStream pdf = new FileOutputStream(pdfFilePath)) {
			ReportBuilder builder = new ReportBuilder(word, pdf);
			// The title style is defined before the paragraph that uses it by name.
			builder.addParagraphStyle("NoteTitle").bold().fontSize(16).spacingAfter(12);
			builder.addParagraph("NoteTitle", note.documentGetName());
			// addParagraph needs a line with more than line breaks in it
			if (!note.getText().isBlank()) {
				builder.addParagraph("", note.getText());
			}
			builder.buildReport();
		}
	}
}
