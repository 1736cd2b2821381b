/*
 * Reads its sign-in settings under the oauth.github prefix.
 */
package com.oe.common.oauth;

public class GitHubProvider extends OAuthProvider {

	public GitHubProvider() {
		super("github");
	}
}
