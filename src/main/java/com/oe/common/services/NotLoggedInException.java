/*
 * Checked exception that server calls raise when no user is logged in.
 */
package com.oe.common.services;

/**
 * Thrown when a server call needs a login and none was given.
 */
public class NotLoggedInException extends Exception {

	public NotLoggedInException() {
		super("Not logged in");
	}
}
