package stub.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OAuth stand-in: the providers' authorize page. It signs in the seed's OAuth user at once and
 * sends the browser back to redirect_uri with a new code, which the token endpoint (ApiAuth) takes
 * once, together with the same redirect_uri (a code offered with another one is spent).
 */
class ApiOAuth {

	private static class Grant {
		final StandInServer server;
		final String redirectUri;
		final JSONObject user;

		Grant(StandInServer server, String redirectUri, JSONObject user) {
			this.server = server;
			this.redirectUri = redirectUri;
			this.user = user;
		}
	}

	/** Codes issued and not yet taken. */
	private static final Map<String, Grant> codes = new ConcurrentHashMap<>();

	static void register(StandInServer s) {
		// Unlike the GitHub and Google authorize pages, which ask the user to sign in and consent
		// first, this route shows no page, and client_id need only be present rather than match a
		// registered app.
		s.route("GET", "/oauth/authorize", false, (ex, m) -> {
			Map<String, String> p = ex.params();
			String redirectUri = p.get("redirect_uri");
			JSONObject user = oauthUser(s);
			if (redirectUri == null || p.get("client_id") == null || user == null) {
				ex.send(400, "{\"error\":\"invalid_request\"}");
				return;
			}
			String code = UUID.randomUUID().toString();
			codes.put(code, new Grant(s, redirectUri, user));
			String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code);
			if (p.get("state") != null) {
				location += "&state=" + encode(p.get("state"));
			}
			ex.http.getResponseHeaders().set("Location", location);
			ex.send(302, "text/plain", new byte[0]);
		});
	}

	/**
	 * The user of a code grant: username "provider: github" or "provider: google_oauth2", password
	 * "code: C; redirect_uri: U" with a code C this server issued for U. Null otherwise.
	 */
	static JSONObject redeem(StandInServer s, String username, String password) {
		if (!"provider: github".equals(username) && !"provider: google_oauth2".equals(username)) {
			return null;
		}
		String[] parts = String.valueOf(password).split("; redirect_uri: ", 2);
		if (parts.length < 2 || !parts[0].startsWith("code: ")) {
			return null;
		}
		// Codes here never expire, unlike provider codes, which do.
		Grant grant = codes.remove(parts[0].substring(6));
		return grant != null && grant.server == s && grant.redirectUri.equals(parts[1]) ? grant.user : null;
	}

	/** The first seed user who signs in through a provider. */
	private static JSONObject oauthUser(StandInServer s) {
		JSONArray seedUsers = s.seed.getJSONArray("users");
		for (int i = 0; i < seedUsers.length(); i++) {
			if (!"oe".equals(seedUsers.getJSONObject(i).getString("provider"))) {
				return s.users.get(seedUsers.getJSONObject(i).getString("email"));
			}
		}
		return null;
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
