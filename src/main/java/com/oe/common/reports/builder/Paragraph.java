package com.oe.common.reports.builder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.transform.Scale;

import javax.imageio.ImageIO;

import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.STPTabAlignment;
import org.docx4j.wml.STPTabLeader;
import org.docx4j.wml.STPTabRelativeTo;
import org.docx4j.wml.Text;
import org.merlin.io.Streams;

/**
 * A builder class for wrapping the docx4j report objects.
 */
public class Paragraph extends BaseWordObject<P> {

	/**
	 * One static counter is shared by every Paragraph; CellParagraph keeps a separate one of its
	 * own.
	 */
	private static int uniqueImageId = 0;

	private P paragraph;
	private final Part sourcePart;
	/**
	 * This is the same object set on the paragraph; setAlignment modifies it in place.
	 */
	private final PPr pPr;

	/**
	 * Creates a new instance.
	 * 
	 * @param builder The reference to the builder.
	 * @param styleName The style name (optional).
	 * @param sourcePart The reference to the source part.
	 */
	public Paragraph(ReportBuilder builder, String styleName, Part sourcePart) {
		super(builder);

		this.sourcePart = sourcePart;
		paragraph = factory.createP();
		pPr = factory.createPPr();
		paragraph.setPPr(pPr);
		// styleName must be non-null; an empty string means no paragraph style.
		if (!styleName.isEmpty()) {
			PPrBase.PStyle pStyle = factory.createPPrBasePStyle();
			pStyle.setVal(styleName);
			pPr.setPStyle(pStyle);
		}
	}

	/**
	 * @see com.oe.common.reports.builder.BaseWordObject#getContent()
	 */
	@Override
	protected P getContent() {
		return paragraph;
	}

	/**
	 * Adds the given text.
	 * 
	 * @param contents The text's character content.
	 * @param styleName The style name (optional).
	 * @return The reference to this builder.
	 */
	public Paragraph addText(String contents, String styleName) {
		R r = factory.createR();
		RPr rPr = factory.createRPr();
		// Run properties are attached only when a style is given; otherwise the run has none.
		if (!styleName.isEmpty()) {
			RStyle rStyle = factory.createRStyle();
			rStyle.setVal(styleName);
			rPr.setRStyle(rStyle);
			r.setRPr(rPr);
		}

		Text text = factory.createText();
		text.setValue(contents);
		// Keeps leading and trailing spaces, which Word otherwise drops.
		text.setSpace("preserve");
		r.getContent().add(text);
		paragraph.getContent().add(r);
		return this;
	}

	/**
	 * Adds a border around the paragraph.
	 * 
	 * @param top Indicates whether the top of the paragraph has a border.
	 * @param right Indicates whether the right side of the paragraph has a border.
	 * @param bottom Indicates whether the bottom of the paragraph has a border.
	 * @param left Indicates whether the left side of the paragraph has a border.
	 * @param style The border type. See STBorder for some border types.
	 * @param color The color of the border.
	 * @return The reference to this builder.
	 */
	public Paragraph addBorder(boolean top, boolean right, boolean bottom, boolean left, STBorder style, String color) {

		// Each call replaces the whole border set, so sides not chosen lose any earlier border.
		// All chosen sides share one CTBorder.
		PPrBase.PBdr pBdr = factory.createPPrBasePBdr();
		CTBorder border = factory.createCTBorder();
		border.setColor(color);
		// Size is in eighths of a point, so 8 is 1 pt; space is in points.
		border.setSz(BigInteger.valueOf(8));
		border.setVal(style);
		border.setSpace(BigInteger.valueOf(12));

		if (top) {
			pBdr.setTop(border);
		}
		if (right) {
			pBdr.setRight(border);
		}
		if (bottom) {
			pBdr.setBottom(border);
		}
		if (left) {
			pBdr.setLeft(border);
		}

		paragraph.getPPr().setPBdr(pBdr);

		return this;
	}

	/**
	 * Adds a image.
	 * 
	 * @param imagePath The image path.
	 * @param width The width. Use "-1" to maintain the image's natural dimensions.
	 * @return The reference to this builder.
	 */
	public Paragraph addImage(String imagePath, long width) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// A path without a leading "/" is resolved relative to this class's package.
		InputStream is = getClass().getResourceAsStream(imagePath);
		try {
			if (is == null) {
				throw new FileNotFoundException(imagePath);
			}
			Streams.io(is, out);
			byte[] bytes = out.toByteArray();
			return addImageFromByteArray(bytes, width, imagePath);

		} catch (IOException e) {
			// A missing image or a read failure is written into the document as text.
			addText("Error loading image: " + imagePath, "");
			addText(e.getLocalizedMessage(), "");

			return this;
		}
	}

	/**
	 * Snapshots the given JavaFX node as an image.
	 * 
	 * @param node The JavaFX node.
	 * @param width The width. Use "-1" to maintain the image's natural dimensions.
	 * @param scale Scale factor for perspective snapshotting.
	 * @return The reference to this builder.
	 */
	public Paragraph addImage(Node node, long width, double scale) {
		SnapshotParameters params = new SnapshotParameters();
		params.setTransform(new Scale(scale, scale));
		WritableImage snapshot = node.snapshot(params, null);
		BufferedImage image = SwingFXUtils.fromFXImage(snapshot, null);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", outStream);
			return addImageFromByteArray(outStream.toByteArray(), width, "algorithm");

		} catch (IOException e) {
			addText("Error loading image from node: " + node.getClass().getName(), "");
			addText(e.getLocalizedMessage(), "");

			return this;
		}
	}

	/*
	 * Helper method that adds an image from a byte array.
	 */
	private Paragraph addImageFromByteArray(byte[] bytes, long width, String alt) {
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
			paragraph.getContent().add(r);

		} catch (Exception e) {
			// Errors are written into the document as text instead of being thrown.
			addText("Error loading image: " + alt, "");
			addText(e.getLocalizedMessage(), "");
		}
		return this;
	}

	/**
	 * Inserts an alignment tab relative to the margin.
	 * 
	 * @param alignment The tab alignment. See STPTabAlignment.
	 * @return The reference to this builder.
	 */
	public Paragraph addAlignmentTab(STPTabAlignment alignment) {
		R r = factory.createR();
		R.Ptab tab = factory.createRPtab();
		tab.setAlignment(alignment);
		// The tab is positioned relative to the margin and has no leader.
		tab.setRelativeTo(STPTabRelativeTo.MARGIN);
		tab.setLeader(STPTabLeader.NONE);
		r.getContent().add(tab);
		paragraph.getContent().add(r);

		return this;
	}

	/**
	 * Inserts a line break.
	 * 
	 * @return The reference to this builder.
	 */
	public Paragraph addBr() {
		R r = factory.createR();
		Br br = factory.createBr();
		r.getContent().add(br);
		paragraph.getContent().add(r);
		return this;
	}

	/**
	 * Inserts a page break.
	 * 
	 * @return The reference to this builder.
	 */
	public Paragraph addPageBreak() {
		R r = factory.createR();
		Br br = factory.createBr();
		// Without a type this would be a plain line break, as in addBr.
		br.setType(STBrType.PAGE);
		r.getContent().add(br);
		paragraph.getContent().add(r);
		return this;
	}

	/**
	 * Inserts a format field.
	 * 
	 * @param fieldName The field name.
	 * @return The reference to this builder.
	 */
	public Paragraph addField(String fieldName) {
		CTSimpleField field = factory.createCTSimpleField();
		// For example, "PAGE" yields " PAGE \* MERGEFORMAT "; MERGEFORMAT keeps the result's
		// formatting when the field updates.
		field.setInstr(String.format(" %s \\* MERGEFORMAT ", fieldName));
		paragraph.getContent().add(field);
		return this;
	}

	/**
	 * Changes paragraph alignment.
	 * 
	 * @param alignment The paragraph alignment. See JcEnumeration.
	 * @return The reference to this builder.
	 */
	public Paragraph setAlignment(JcEnumeration alignment) {
		Jc jc = factory.createJc();
		jc.setVal(alignment);
		// Replaces any earlier alignment.
		pPr.setJc(jc);
		return this;
	}

}
