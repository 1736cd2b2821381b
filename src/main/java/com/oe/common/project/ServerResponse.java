/*
 * Pairs a JAX-RS Response with a value read from it; the one-argument constructor leaves the value
 * null.
 */
package com.oe.common.project;

import javax.ws.rs.core.Response;

/**
 * A server response with the value read from it. Errors carry a "reason" header.
 */
public class ServerResponse<T> {

	private final Response response;
	private final T value;

	public ServerResponse(Response response) {
		this(response, null);
	}

	public ServerResponse(Response response, T value) {
		this.response = response;
		this.value = value;
	}

	public Response getResponse() {
		return response;
	}

	public T getValue() {
		return value;
	}
}
