package stub.server;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The error-report service: takes the notices of the error reporter (its base URL is the setting
 * honeybadger.url) from a caller with the API key of the setting honeybadger.api_key.
 */
public class ApiNotices {

	/** The API key this server accepts. */
	public static final String API_KEY = "standin-notices-key";

	private static final Map<StandInServer, ApiNotices> byServer = new ConcurrentHashMap<>();

	/** Notices received, oldest first, each with the id it was given. */
	public final List<JSONObject> notices = new CopyOnWriteArrayList<>();

	/** The error-report part of that server. */
	public static ApiNotices of(StandInServer s) {
		return byServer.get(s);
	}

	static void register(StandInServer s) {
		ApiNotices api = new ApiNotices();
		byServer.put(s, api);
		s.route("POST", "/v1/notices", false, (ex, m) -> {
			if (!API_KEY.equals(ex.http.getRequestHeaders().getFirst("X-API-Key"))) {
				ex.send(403, "{\"error\":\"Invalid API key\"}");
				return;
			}
			String id = UUID.randomUUID().toString();
			api.notices.add(ex.json().put("id", id));
			ex.send(201, new JSONObject().put("id", id).toString());
		});
	}
}
