/*
 * Wraps one string and compares by it, so two ids with equal strings act as the same map key; a
 * null value is allowed and equals another null one.
 */
package com.oe.common.model;

import java.util.Objects;

/**
 * Identifies an open document by its file path (or a screen name such as "home").
 */
public class ClientDocumentId {

	private final String value;

	public ClientDocumentId(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ClientDocumentId && Objects.equals(value, ((ClientDocumentId) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
