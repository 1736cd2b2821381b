package stub.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users, licence, user requests, user properties, training results, support mail and references.
 * The licence check always refuses: no user of this server has a licence.
 */
public class ApiUsers {

	private static final Map<StandInServer, ApiUsers> byServer = new ConcurrentHashMap<>();

	/** Support messages received, oldest first: {email, subject, body}. */
	public final List<JSONObject> supportMails = new CopyOnWriteArrayList<>();
	/** New user requests received: {email, manager_name, product}. */
	public final List<JSONObject> userRequests = new CopyOnWriteArrayList<>();
	/** User properties by user email, then by key. */
	private final Map<String, Map<String, JSONObject>> properties = new ConcurrentHashMap<>();
	private final AtomicLong lastUserId = new AtomicLong();
	private final AtomicLong lastTrainingId = new AtomicLong();

	/** The users part of that server. */
	public static ApiUsers of(StandInServer s) {
		return byServer.get(s);
	}

	static void register(StandInServer s) {
		ApiUsers api = new ApiUsers();
		byServer.put(s, api);
		s.users.values().forEach(u -> api.lastUserId.accumulateAndGet(u.getLong("id"), Math::max));

		s.route("GET", "/api/v1/users/user_license", true,
				(ex, m) -> ex.send(200, new JSONObject().put("result", "license_license_not_found").toString()));
		s.route("GET", "/api/v1/users/user_state", true, (ex, m) -> {
			JSONObject user = s.users.get(String.valueOf(ex.params().get("email")));
			JSONObject answer = new JSONObject().put("user_state", "NoUser");
			if (user != null) {
				answer.put("user_state", user.getString("user_state")).put("provider", user.getString("provider"));
			}
			ex.send(200, answer.toString());
		});
		s.route("GET", "/api/v1/users", true, (ex, m) -> {
			JSONArray list = new JSONArray();
			for (JSONObject user : s.users.values()) {
				String state = user.getString("user_state");
				if (state.equals("UserExists") || state.equals("PasswordReset")) {
					JSONObject person = user.getJSONObject("person");
					list.put(new JSONObject().put("id", user.get("id")).put("email", user.get("email"))
							.put("first_name", person.opt("first_name")).put("last_name", person.opt("last_name")));
				}
			}
			ex.send(200, list.toString());
		});
		s.route("PUT", "/api/v1/users/new_password_request", true, (ex, m) -> {
			JSONObject user = s.users.get(String.valueOf(ex.params().get("email")));
			if (user == null) {
				ex.send(404, error("email", "not found"));
				return;
			}
			user.put("user_state", "PasswordReset");
			ex.send(200, "null");
		});
		s.route("PUT", "/api/v1/users/new_user_request", true, (ex, m) -> {
			Map<String, String> p = ex.params();
			String email = String.valueOf(p.get("email"));
			JSONObject user = new JSONObject().put("id", api.lastUserId.incrementAndGet()).put("email", email)
					.put("provider", "oe").put("user_state", "AwaitingApprovals")
					.put("person", new JSONObject().put("first_name", "").put("last_name", ""))
					.put("training_results", new JSONArray());
			if (s.users.putIfAbsent(email, user) != null) {
				ex.send(422, error("email", "has already been taken"));
				return;
			}
			api.userRequests.add(new JSONObject().put("email", email).put("manager_name", p.get("manager_name"))
					.put("product", p.get("product")));
			ex.send(200, "null");
		});

		s.route("POST", "/api/v1/properties", true, (ex, m) -> {
			Map<String, String> p = ex.params();
			JSONObject property = new JSONObject().put("key", p.get("key")).put("property_type", p.get("property_type"))
					.put("string_value", p.get("string_value"));
			if (api.userProperties(ex).putIfAbsent(p.get("key"), property) != null) {
				ex.send(422, error("key", "has already been taken"));
				return;
			}
			ex.send(201, property.toString());
		});
		s.route("PUT", "/api/v1/properties/([^/]+)", true, (ex, m) -> {
			Map<String, String> p = ex.params();
			JSONObject property = api.userProperties(ex).computeIfPresent(m.group(1),
					(k, old) -> new JSONObject(old.toString()).put("property_type", p.get("property_type"))
							.put("string_value", p.get("string_value")));
			ex.send(property == null ? 404 : 200, property == null ? error("key", "not found") : property.toString());
		});
		s.route("GET", "/api/v1/properties/([^/]+)", true, (ex, m) -> {
			JSONObject property = api.userProperties(ex).get(m.group(1));
			ex.send(property == null ? 404 : 200, property == null ? error("key", "not found") : property.toString());
		});

		s.route("POST", "/api/v1/training_results", true, (ex, m) -> {
			Map<String, String> p = ex.params();
			JSONObject result = new JSONObject().put("id", api.lastTrainingId.incrementAndGet())
					.put("name", p.get("name")).put("version", p.get("version")).put("product", p.get("product"))
					.put("results", new JSONObject(p.get("results")));
			JSONObject user = ex.token.user;
			synchronized (user) {
				user.getJSONArray("training_results").put(result);
			}
			ex.send(201, result.toString());
		});

		s.route("POST", "/api/v1/accounts/notify_support", true, (ex, m) -> {
			Map<String, String> p = ex.params();
			JSONObject mail = new JSONObject().put("email", ex.token.user.getString("email"))
					.put("subject", p.get("subject")).put("body", p.get("body"));
			api.supportMails.add(mail);
			System.out.println("Support mail: " + mail);
			ex.send(200, "null");
		});

		JSONObject references = s.seed.getJSONObject("references");
		s.route("GET", "/api/v1/(" + String.join("|", references.keySet()) + ")(?:/(\\d+))?", true, (ex, m) -> {
			JSONArray list = references.getJSONArray(m.group(1));
			if (m.group(2) == null) {
				ex.send(200, list.toString());
				return;
			}
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getLong("id") == Long.parseLong(m.group(2))) {
					ex.send(200, list.getJSONObject(i).toString());
					return;
				}
			}
			ex.send(404, error("id", "not found"));
		});
	}

	private Map<String, JSONObject> userProperties(Exchange ex) {
		return properties.computeIfAbsent(ex.token.user.getString("email"), k -> new ConcurrentHashMap<>());
	}

	/** An error body in the shape the library reads: one item naming the field and its message. */
	static String error(String field, String message) {
		JSONObject item = new JSONObject().put("params", new JSONArray().put(field))
				.put("messages", new JSONObject().put(field, new JSONArray().put(message)));
		return new JSONObject().put("response_type", "error").put("response", new JSONArray().put(item)).toString();
	}
}
