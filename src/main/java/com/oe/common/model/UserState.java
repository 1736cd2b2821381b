/*
 * Maps the user_state field to a constant by exact name.
 */
package com.oe.common.model;

import org.json.JSONObject;

/**
 * State of an email address on the server, from GET v1/users/user_state.
 */
public enum UserState {
	UserExists, NoUser, PasswordReset, AwaitingApprovals, Rejected;

	/**
	 * Null for a missing or unknown user_state.
	 */
	public static UserState fromJson(JSONObject json) {
		// Compared with the constant names, so the server must send the exact spelling, such as
		// UserExists.
		String value = json.optString("user_state", null);
		for (UserState state : values()) {
			if (state.name().equals(value)) {
				return state;
			}
		}
		return null;
	}
}
