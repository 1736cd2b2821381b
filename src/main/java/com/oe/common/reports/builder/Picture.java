package com.oe.common.reports.builder;

import org.docx4j.wml.P;

/**
 * A builder class for wrapping the docx4j report objects.
 */
public class Picture extends BaseWordObject<P> {

	private final P p;

	/**
	 * Wraps an empty P; this class adds no content to it.
	 */
	public Picture(ReportBuilder builder) {
		super(builder);
		p = factory.createP();
	}

	/**
	 * @see com.oe.common.reports.builder.BaseWordObject#getContent()
	 */
	@Override
	protected P getContent() {
		return p;
	}

}
