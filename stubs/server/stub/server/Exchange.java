package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One request to the stand-in server: its parameters, body and answer.
 */
public class Exchange {

	public final HttpExchange http;
	/** The token of the caller, on routes that need one. */
	public StandInServer.Token token;
	private byte[] body;

	Exchange(HttpExchange http) {
		this.http = http;
	}

	public byte[] body() throws IOException {
		if (body == null) {
			body = http.getRequestBody().readAllBytes();
		}
		return body;
	}

	/** Query parameters, and form fields of an url-encoded body. */
	public Map<String, String> params() throws IOException {
		Map<String, String> map = new HashMap<>();
		parse(http.getRequestURI().getRawQuery(), map);
		String text = new String(body(), StandardCharsets.UTF_8);
		if (!text.startsWith("{") && !text.startsWith("[")) {
			parse(text, map);
		}
		return map;
	}

	public JSONObject json() throws IOException {
		return new JSONObject(new String(body(), StandardCharsets.UTF_8));
	}

	private static void parse(String raw, Map<String, String> map) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			map.put(key, value);
		}
	}

	public String bearer() {
		String auth = http.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
	}

	/** user and password of a basic Authorization header, or null. */
	public String[] basic() {
		String auth = http.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
	}

	public void send(int status, String json) throws IOException {
		send(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	public void send(int status, String contentType, byte[] data) throws IOException {
		http.getResponseHeaders().set("Content-Type", contentType);
		http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = http.getResponseBody()) {
			out.write(data);
		}
	}
}
