/*
 * Checked exception carrying the message of a server call that answered with an error.
 */
package com.oe.common.services;

/**
 * A server call that answered with an error.
 */
public class RestClientException extends Exception {

	public RestClientException(String message) {
		super(message);
	}
}
