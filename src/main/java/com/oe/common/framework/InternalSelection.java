/*
 * A single shared instance holds the value of the focused clipboardable node; set and clear are
 * synchronized on that instance, so any thread may call them.
 */
package com.oe.common.framework;

/**
 * The value of the focused IClipboardable node, kept for a cut.
 */
public class InternalSelection {

	private static final InternalSelection instance = new InternalSelection();

	private Object value;

	public static InternalSelection inst() {
		return instance;
	}

	public synchronized void set(Object value) {
		this.value = value;
	}

	public synchronized void clear() {
		value = null;
	}
}
