/*
 * Runs one browser sign-in. getCode starts an HTTP listener on a free loopback port, opens the
 * provider's authorisation page with that callback and a random state, and then blocks on a latch.
 * The listener thread stores the code when the state matches and releases the latch; stopServer
 * also releases it. After the wait the listener stops, and the handler gets either the code with
 * the redirect URI, or onFailed.
 */
package com.oe.common.oauth;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.oe.common.bundles.Res;
import com.oe.common.util.OsUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catches the provider's redirect after the sign-in in the browser: a listener on a free port of
 * the loopback address, which is the redirect URI of the authorisation URL.
 */
public class AuthServer {
	private static final Logger log = LoggerFactory.getLogger(AuthServer.class);

	public interface AuthorizeHandler {
		void onAuthorized(OAuth2AccessToken accessToken, JSONObject profile);

		void onCodeReceived(String code, String redirectUri);

		void onFailed();
	}

	private final OAuthProvider provider;
	/**
	 * Has a count of one: the first release, from the callback or from stopServer, ends the wait.
	 * The latch is never reset, so each instance serves one sign-in.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	/**
	 * Volatile because the listener thread writes it while the thread blocked in getCode reads it.
	 */
	private volatile String code;

	public AuthServer(OAuthProvider provider) {
		this.provider = provider;
	}

	/**
	 * Opens the provider's sign-in page and blocks until its redirect arrives or stopServer is
	 * called; then hands the code to the handler, or reports the failure.
	 */
	public void getCode(AuthorizeHandler handler) {
		HttpServer server;
		try {
			// Port 0 asks the system for a free port; the second 0 selects the default backlog.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		} catch (IOException ex) {
			log.error("The listener for the sign-in could not start", ex);
			handler.onFailed();
			return;
		}
		// The actual port is known only after binding, so the redirect URI is built from the bound
		// address.
		String redirectUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
		// A fresh random state for each sign-in, compared with the callback's state parameter.
		String state = UUID.randomUUID().toString();
		server.createContext("/callback", http -> {
			Map<String, String> params = query(http);
			// A redirect without our state was not started here.
			if (state.equals(params.get("state")) && params.get("code") != null) {
				code = params.get("code");
			} else {
				log.error("Sign-in failed: {}", params.get("error"));
			}
			// The page text depends on whether a code is held at this point.
			answer(http, Res.get(code != null ? "oauth.signed.in" : "oauth.failed"));
			// Released only after the answer is written, so the browser gets its page before the
			// listener stops.
			done.countDown();
		});
		server.start();
		String url = provider.createService(redirectUri).getAuthorizationUrl(state);
		// Where no desktop browser exists, the page opens in a window of this program.
		Platform.runLater(() -> OsUtil.openBrowser(url));
		try {
			// On interrupt the flag is restored and the method carries on as if released; without
			// a code, that ends in onFailed.
			done.await();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		// stop(0) shuts the listener down at once, without waiting for open exchanges.
		server.stop(0);
		if (code != null) {
			handler.onCodeReceived(code, redirectUri);
		} else {
			handler.onFailed();
		}
	}

	/**
	 * Ends the wait of getCode without a code.
	 */
	public void stopServer() {
		// Called before or during getCode, this ends the wait; with no code stored, the handler
		// then gets onFailed.
		done.countDown();
	}

	private static Map<String, String> query(HttpExchange http) {
		Map<String, String> map = new HashMap<>();
		String raw = http.getRequestURI().getRawQuery();
		if (raw != null) {
			// Pairs with no '=' or with an empty name are skipped. Values are decoded as UTF-8,
			// and a repeated name keeps its last value; for example, state=a%20b&code=x gives
			// state "a b" and code x.
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static void answer(HttpExchange http, String text) throws IOException {
		byte[] page = ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		http.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		// The content length is the byte count after UTF-8 encoding, not the character count.
		http.sendResponseHeaders(200, page.length);
		try (OutputStream out = http.getResponseBody()) {
			out.write(page);
		}
	}
}
