/*
 * Loads a PDF with PDFBox and renders its pages at the given DPI as AWT images, converting each
 * one into a JavaFX ImageView; the document is closed on return and on failure.
 */
package com.oe.common.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfUtil {

	/**
	 * Renders at most maxPages pages of the PDF; pageCount follows the pages rendered.
	 */
	public static List<ImageView> pdfToImageViews(IntegerProperty pageCount, File pdf, float dpi, int maxPages) throws Exception {
		List<ImageView> views = new ArrayList<>();
		try (PDDocument document = PDDocument.load(pdf)) {
			PDFRenderer renderer = new PDFRenderer(document);
			// A maxPages of zero or less renders nothing and leaves pageCount unchanged; a 5-page
			// file with maxPages 3 renders pages 0 to 2.
			int pages = Math.min(document.getNumberOfPages(), maxPages);
			for (int i = 0; i < pages; i++) {
				BufferedImage image = renderer.renderImageWithDPI(i, dpi);
				views.add(new ImageView(SwingFXUtils.toFXImage(image, null)));
				// Set on the calling thread after each page, so it counts 1, 2, 3 in that example
				// and stays at the last finished page if rendering throws.
				pageCount.set(i + 1);
			}
		}
		return views;
	}
}
