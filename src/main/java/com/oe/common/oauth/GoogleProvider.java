package com.oe.common.oauth;

/**
 * Reads its sign-in settings under the oauth.google prefix.
 */
public class GoogleProvider extends OAuthProvider {

	public GoogleProvider() {
		super("google");
	}
}
