package stub.server;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-in stand-in: the token endpoint (password, OAuth code and refresh grants) and users/self.
 */
class ApiAuth {

	static void register(StandInServer s) {
		s.route("POST", "/oauth/token", false, (ex, m) -> {
			Map<String, String> p = ex.params();
			StandInServer.Token token = null;
			if ("refresh_token".equals(p.get("grant_type"))) {
				StandInServer.Token old = s.refreshTokens.remove(String.valueOf(p.get("refresh_token")));
				if (old != null) {
					s.accessTokens.remove(old.access);
					token = s.issue(old.user);
				}
			} else if ("password".equals(p.get("grant_type")) && String.valueOf(p.get("username")).startsWith("provider: ")) {
				JSONObject user = ApiOAuth.redeem(s, p.get("username"), p.get("password"));
				if (user != null) {
					token = s.issue(user);
				}
			} else if ("password".equals(p.get("grant_type"))) {
				JSONObject user = s.users.get(String.valueOf(p.get("username")));
				if (user != null && user.has("password") && user.getString("password").equals(p.get("password"))) {
					token = s.issue(user);
				}
			}
			if (token == null) {
				ex.send(401, "{\"error\":\"invalid_grant\"}");
				return;
			}
			ex.send(200, new JSONObject().put("access_token", token.access).put("refresh_token", token.refresh)
					.put("token_type", "Bearer").put("scope", "public").put("created_at", token.createdAt)
					.put("expires_in", s.tokenLifetime).toString());
		});
		s.route("GET", "/api/v1/users/self", true, (ex, m) -> ex.send(200, publicUser(ex.token.user).toString()));
	}

	/** The user as the server shows it: no password. */
	static JSONObject publicUser(JSONObject user) {
		JSONObject json = new JSONObject(user.toString());
		json.remove("password");
		json.remove("user_state");
		return json;
	}
}
