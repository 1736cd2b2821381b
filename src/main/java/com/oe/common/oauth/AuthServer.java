package com.oe.common.oauth;

import com.github.scribejava.core.model.OAuth2AccessToken;

import org.json.JSONObject;

public class AuthServer {

	public interface AuthorizeHandler {
		void onAuthorized(OAuth2AccessToken accessToken, JSONObject profile);

		void onCodeReceived(String code, String redirectUri);

		void onFailed();
	}

	public AuthServer(OAuthProvider provider) {
	}

	public void getCode(AuthorizeHandler handler) {
		handler.onFailed();
	}

	public void stopServer() {
	}
}
