/*
 * A single shared instance whose content is cleared under the instance's lock.
 */
package com.oe.common.framework;

/**
 * Clipboard for values cut inside the application; cleared when a document closes.
 */
public class InternalClipboard {

	/**
	 * Created eagerly, so inst always returns the same object.
	 */
	private static final InternalClipboard instance = new InternalClipboard();

	private Object content;

	public static InternalClipboard inst() {
		return instance;
	}

	public synchronized void clear() {
		content = null;
	}
}
