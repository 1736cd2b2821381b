/*
 * Loads a PDF with PDFBox, shows the system print dialog and prints the pages through java.awt
 * printing. The result is true when the pages were printed and false when the dialog was
 * cancelled.
 */
package com.oe.common.reports;

import com.oe.common.bundles.Res;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.Message;

import java.awt.print.PrinterJob;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints a PDF file after the print dialog; nothing is printed when the dialog is cancelled.
 */
public class PrintPdfTask extends CommonTask<Boolean> {

	private static final Logger log = LoggerFactory.getLogger(PrintPdfTask.class);

	private final File pdfFile;

	public PrintPdfTask(File pdfFile) {
		super("PrintPdfTask", "print", pdfFile.getName());
		this.pdfFile = pdfFile;
	}

	@Override
	protected Boolean call() throws Exception {
		// The document stays open while printing and closes when the try ends.
		try (PDDocument document = PDDocument.load(pdfFile)) {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintable(new PDFPrintable(document));
			if (!job.printDialog()) {
				return false;
			}
			log.info("Printing " + pdfFile);
			job.print();
			return true;
		} catch (Exception ex) {
			// Any failure is shown to the user, then rethrown so the task ends as failed.
			Message.exception(Res.get("report.button.print.error"), ex);
			throw ex;
		}
	}
}
