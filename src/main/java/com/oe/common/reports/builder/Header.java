package com.oe.common.reports.builder;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.wml.Hdr;

/**
 * A builder class for wrapping the docx4j report objects.
 */
@SuppressWarnings("rawtypes")
public class Header extends BaseWordObject<Hdr> {

	private final Hdr header;
	private final HeaderPart headerPart;

	/**
	 * Creates a new instance.
	 * 
	 * @throws InvalidFormatException Thrown if the format for the header is invalid.
	 */
	public Header(ReportBuilder builder) throws InvalidFormatException {
		super(builder);
		header = factory.createHdr();
		// The part starts empty and is exposed through getHeaderPart so it can be attached to the
		// package.
		headerPart = new HeaderPart();
	}

	/**
	 * @see com.oe.common.reports.builder.BaseWordObject#getContent()
	 */
	@Override
	protected Hdr getContent() {
		return header;
	}

	/**
	 * Returns the header part to manage the header.
	 * 
	 * @return The header part.
	 */
	public HeaderPart getHeaderPart() {
		return headerPart;
	}

	/**
	 * Adds a paragraph for the given style.
	 * 
	 * @param styleName The style name for the paragraph.
	 * @return The paragraph.
	 */
	public Paragraph addParagraph(String styleName) {
		// The header part is the source part, so images in this paragraph are related to the
		// header.
		Paragraph p = new Paragraph(builder, styleName, headerPart);
		// The same P is added right away, so later additions to the returned paragraph still
		// appear.
		header.getContent().add(p.getContent());
		return p;
	}

}
