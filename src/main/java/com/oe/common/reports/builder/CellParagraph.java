package com.oe.common.reports.builder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.transform.Scale;

import javax.imageio.ImageIO;

import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.P;
import org.docx4j.wml.R;

/**
 * A builder class for wrapping the docx4j report objects.
 */
public class CellParagraph extends BaseWordObject<P> {

	/**
	 * All content goes to the wrapped Paragraph; and() returns to the owning cell.
	 */
	private final TableCell cell;
	private Paragraph paragraph;
	private Part sourcePart;
	/**
	 * One static counter is shared by every CellParagraph; Paragraph keeps a separate one of its
	 * own.
	 */
	private static int uniqueImageId = 0;

	/**
	 * Creates a new instance.
	 * 
	 * @param builder The reference to the builder.
	 * @param cell The reference to the cell.
	 * @param styleName The style name.
	 * @param sourcePart The reference to the source part.
	 */
	public CellParagraph(ReportBuilder builder, TableCell cell, String styleName, Part sourcePart) {
		super(builder);
		// The paragraph gets the same source part, so image relationships are created on the part
		// that holds this cell.
		paragraph = new Paragraph(builder, styleName, sourcePart);
		this.cell = cell;
		this.sourcePart = sourcePart;
	}

	/**
	 * Returns reference to the cell.
	 * 
	 * @return The reference to the cell.
	 */
	public TableCell and() {
		return cell;
	}

	/**
	 * @see com.oe.common.reports.builder.BaseWordObject#getContent()
	 */
	@Override
	protected P getContent() {
		return paragraph.getContent();
	}

	/**
	 * Adds the given text.
	 * 
	 * @param contents The text's character content.
	 * @param styleName The style name (optional).
	 * @return The reference to this builder.
	 */
	public CellParagraph addText(String contents, String styleName) {
		paragraph.addText(contents, styleName);
		return this;
	}

	/**
	 * Adds an image.
	 * 
	 * @param imagePath The image path.
	 * @param width The width. Use "-1" to maintain the image's natural dimensions.
	 * @return The reference to this builder.
	 */
	public CellParagraph addImage(String imagePath, long width) {
		paragraph.addImage(imagePath, width);
		return this;
	}

	/**
	 * Inserts a line break.
	 * 
	 * @return The reference to this builder.
	 */
	public CellParagraph addBr() {
		paragraph.addBr();
		return this;
	}

	/**
	 * Snapshots the given JavaFX node as an image.
	 * 
	 * @param node The JavaFX node.
	 * @param width The width. Use "-1" to maintain the image's natural dimensions.
	 * @param scale Scale factor for perspective snapshotting.
	 * @return The reference to this builder.
	 */
	public CellParagraph addImage(Node node, long width, double scale) {
		SnapshotParameters params = new SnapshotParameters();
		params.setTransform(new Scale(scale, scale));
		WritableImage snapshot = node.snapshot(params, null);
		BufferedImage image = SwingFXUtils.fromFXImage(snapshot, null);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", outStream);
			// Snapshots are encoded as PNG, and every node image gets the alt text "algorithm".
			return addImageFromByteArray(outStream.toByteArray(), width, "algorithm");

		} catch (IOException e) {
			// Errors are written into the document as text instead of being thrown.
			addText("Error loading image from node: " + node.getClass().getName(), "");
			addText(e.getLocalizedMessage(), "");

			return this;
		}
	}

	/*
	 * Helper method that adds an image from a byte array.
	 */
	private CellParagraph addImageFromByteArray(byte[] bytes, long width, String alt) {
		try {
			// The image relationship is created from sourcePart, so the image must be added to the
			// part that contains this paragraph.
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(builder.getWord().getPackage(), sourcePart, bytes);
			// Each image takes two consecutive ids; for example, counter 4 yields 4 and 5 and
			// leaves 6. A width of 0 or less keeps the natural size.
			Inline imageInline = width > 0 ? imagePart.createImageInline(alt, alt, uniqueImageId++, uniqueImageId++, width, false)
					: imagePart.createImageInline(alt, alt, uniqueImageId++, uniqueImageId++, false);
			R r = factory.createR();
			Drawing drawing = factory.createDrawing();
			r.getContent().add(drawing);
			drawing.getAnchorOrInline().add(imageInline);
			// The run is appended to the wrapped P, after any text already added.
			paragraph.getContent().getContent().add(r);

		} catch (Exception e) {
			addText("Error loading image: " + alt, "");
			addText(e.getLocalizedMessage(), "");
		}
		return this;
	}

	/**
	 * Changes paragraph alignment.
	 * 
	 * @param alignment The paragraph alignment. See JcEnumeration.
	 * @return The reference to this builder.
	 */
	public CellParagraph setAlignment(JcEnumeration alignment) {
		paragraph.setAlignment(alignment);
		return this;
	}

}
