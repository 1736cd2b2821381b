package com.oe.common.reports.builder;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.wml.Ftr;

/**
 * A builder class for wrapping the docx4j report objects.
 */
@SuppressWarnings("rawtypes")
public class Footer extends BaseWordObject<Ftr> {

	private final Ftr footer;
	private final FooterPart footerPart;

	/**
	 * Creates a new instance.
	 * 
	 * @throws InvalidFormatException Thrown if the format for the footer is invalid.
	 */
	public Footer(ReportBuilder builder) throws InvalidFormatException {
		super(builder);
		footer = factory.createFtr();
		// The part starts empty and is exposed through getFooterPart so it can be attached to the
		// package.
		footerPart = new FooterPart();
	}

	/**
	 * @see com.oe.common.reports.builder.BaseWordObject#getContent()
	 */
	@Override
	protected Ftr getContent() {
		return footer;
	}

	/**
	 * Returns the footer part to manage the footer.
	 * 
	 * @return The footer part.
	 */
	public FooterPart getFooterPart() {
		return footerPart;
	}

	/**
	 * Adds a paragraph for the given style.
	 * 
	 * @param styleName The style name for the paragraph.
	 * @return The paragraph.
	 */
	public Paragraph addParagraph(String styleName) {
		// The footer part is the source part, so images in this paragraph are related to the
		// footer.
		Paragraph p = new Paragraph(builder, styleName, footerPart);
		// The same P is added right away, so later additions to the returned paragraph still
		// appear.
		footer.getContent().add(p.getContent());
		return p;
	}

}
