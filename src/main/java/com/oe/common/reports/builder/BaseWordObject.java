package com.oe.common.reports.builder;

import org.docx4j.jaxb.Context;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.ObjectFactory;

/**
 * A base class for wrapping the docx4j report objects.
 */
@SuppressWarnings("rawtypes")
abstract class BaseWordObject<CA extends ContentAccessor> {

	/** The factory for creating word objects. */
	protected final ObjectFactory factory = Context.getWmlObjectFactory();

	/** The reference back to the builder. */
	protected final ReportBuilder builder;

	/**
	 * Creates a new instance.
	 * 
	 * @param builder The reference back to the builder.
	 */
	protected BaseWordObject(ReportBuilder builder) {
		// Each subclass wraps one docx4j element returned by getContent. All subclasses share the
		// WML object factory from Context.
		this.builder = builder;
	}

	/**
	 * Returns the reference back to the builder.
	 * 
	 * @return The reference to the builder.
	 */
	public ReportBuilder then() {
		// Lets fluent calls return to the builder level.
		return builder;
	}

	/**
	 * Returns the underlying content type.
	 * 
	 * @return The content.
	 */
	protected abstract CA getContent();
}
