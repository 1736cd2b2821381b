/*
 * Maps the server's provider strings to sign-in kinds by exact comparison, so letter case matters.
 */
package com.oe.common.model;

import org.json.JSONObject;

/**
 * How a user signs in, named by the server's "provider" value.
 */
public enum AuthService {
	OE("oe"), LDAP("ldap"), GITHUB("github"), GOOGLE("google_oauth2");

	private final String value;

	AuthService(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Unknown and missing providers give OE, the maker's own sign-in.
	 */
	public static AuthService getByStringValue(String provider) {
		for (AuthService service : values()) {
			if (service.value.equals(provider)) {
				return service;
			}
		}
		// A null provider matches nothing, so it also falls back to OE.
		return OE;
	}

	public static AuthService fromJson(JSONObject json) {
		// A missing provider key yields null, which getByStringValue turns into OE.
		return getByStringValue(json.optString("provider", null));
	}
}
