/*
 * Adapts a named OAuth 2 provider to scribejava's DefaultApi20, reading the authorisation address,
 * client id and scope from the property service on every call. Only the authorisation step is used
 * here; asking for the token endpoint throws.
 */
package com.oe.common.oauth;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

/**
 * An OAuth 2 provider whose sign-in page the user is sent to. Its authorisation address, client id
 * and scope are the settings oauth.&lt;name&gt;.authorize.url, .client.id and .scope.
 */
public abstract class OAuthProvider extends DefaultApi20 {
	private final String name;

	protected OAuthProvider(String name) {
		this.name = name;
	}

	private String setting(String key) {
		// For example, the name github with the key scope reads oauth.github.scope.
		return ServiceUtil.get(IPropertyService.class).get("oauth." + name + "." + key);
	}

	@Override
	protected String getAuthorizationBaseUrl() {
		return setting("authorize.url");
	}

	/**
	 * The back end exchanges the code for a token (it gets the code through the password grant), so
	 * the library never calls the provider's token endpoint.
	 */
	@Override
	public String getAccessTokenEndpoint() {
		throw new UnsupportedOperationException("The code is exchanged by the server");
	}

	/**
	 * The service whose authorisation URL sends the browser back to callback.
	 */
	public OAuth20Service createService(String callback) {
		// Builds a new service on every call, carrying the client id, the default scope and the
		// loopback callback chosen by AuthServer.
		return new ServiceBuilder(setting("client.id")).defaultScope(setting("scope")).callback(callback).build(this);
	}
}
