package stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Files stand-in: file and directory records under /users, their bytes (the object store, reached
 * through each record's own url; a record created without them shares those of its content hash)
 * and their properties.
 */
class ApiFiles {

	private final StandInServer s;
	private final Map<Integer, JSONObject> records = new TreeMap<>();
	private final Map<Integer, byte[]> bytes = new TreeMap<>();
	private final Map<Integer, Map<String, JSONObject>> properties = new TreeMap<>();
	private int nextId = 1;

	private ApiFiles(StandInServer s) {
		this.s = s;
	}

	static void register(StandInServer s) {
		ApiFiles api = new ApiFiles(s);
		String file = "/api/v1/files/(\\d+)";
		s.route("GET", "/api/v1/files", true, (ex, m) -> api.list(ex));
		s.route("POST", "/api/v1/files", true, (ex, m) -> api.create(ex));
		s.route("PUT", file, true, (ex, m) -> api.change(ex, id(m.group(1))));
		s.route("PUT", file + "/uploaded", true, (ex, m) -> api.uploaded(ex, id(m.group(1))));
		s.route("GET", file, true, (ex, m) -> api.answer(ex, 200, api.records.get(id(m.group(1)))));
		s.route("DELETE", file, true, (ex, m) -> api.delete(ex, id(m.group(1))));
		s.route("PUT", "/store/(\\d+)", false, (ex, m) -> api.store(ex, id(m.group(1))));
		s.route("GET", "/store/(\\d+)", false, (ex, m) -> api.fetch(ex, id(m.group(1))));
		s.route("GET", file + "/properties", true, (ex, m) -> api.listProperties(ex, id(m.group(1))));
		s.route("GET", file + "/properties/([^/]+)", true, (ex, m) -> api.property(ex, id(m.group(1)), m.group(2), null));
		s.route("POST", file + "/properties", true, (ex, m) -> api.createProperty(ex, id(m.group(1))));
		s.route("PUT", file + "/properties/([^/]+)", true, (ex, m) -> api.property(ex, id(m.group(1)), m.group(2), ex.json()));
	}

	private static int id(String text) {
		return Integer.parseInt(text);
	}

	private static void notFound(Exchange ex) throws Exception {
		ex.send(404, ApiUsers.error("id", "not found"));
	}

	private static String full(JSONObject record) {
		return record.getString("path") + "/" + record.getString("filename");
	}

	/** The record as the server shows it, with its url on the object store. */
	private synchronized void answer(Exchange ex, int status, JSONObject record) throws Exception {
		if (record == null) {
			notFound(ex);
			return;
		}
		JSONObject json = new JSONObject(record.toString()).put("url", s.baseUrl() + "/store/" + record.getInt("id"));
		ex.send(status, json.toString());
	}

	private synchronized void list(Exchange ex) throws Exception {
		Map<String, String> p = ex.params();
		JSONArray array = new JSONArray();
		for (JSONObject record : records.values()) {
			if (record.getString("path").equals(p.get("path"))
					&& (p.get("filter") == null || record.getString("filename").equals(p.get("filter")))) {
				array.put(new JSONObject(record.toString()).put("url", s.baseUrl() + "/store/" + record.getInt("id")));
			}
		}
		ex.send(200, array.toString());
	}

	private JSONObject find(String path, String filename) {
		return records.values().stream()
				.filter(r -> r.getString("path").equals(path) && r.getString("filename").equals(filename))
				.findFirst().orElse(null);
	}

	private JSONObject add(String path, String filename, String type, String hash) {
		JSONObject record = new JSONObject().put("id", nextId++).put("path", path).put("filename", filename)
				.put("file_type", type).put("content_hash", hash == null ? JSONObject.NULL : hash).put("uploaded", false);
		records.put(record.getInt("id"), record);
		return record;
	}

	/** Creates the directory records missing on the way to path, below /users. */
	private void addParents(String path) {
		String[] names = path.split("/");
		String parent = "/users";
		for (int i = 2; i < names.length; i++) {
			if (find(parent, names[i]) == null) {
				add(parent, names[i], "directory", "0");
			}
			parent = parent + "/" + names[i];
		}
	}

	private synchronized void create(Exchange ex) throws Exception {
		Map<String, String> p = ex.params();
		String path = p.get("path");
		if (path == null || !path.startsWith("/users") || p.get("filename") == null) {
			ex.send(422, ApiUsers.error("path", "and filename are required"));
			return;
		}
		if (find(path, p.get("filename")) != null) {
			ex.send(422, ApiUsers.error("filename", "has already been taken"));
			return;
		}
		addParents(path);
		JSONObject record = add(path, p.get("filename"), p.getOrDefault("file_type", "file"), p.get("content_hash"));
		// Content is kept by hash: a new record starts with the bytes of a stored one of its hash.
		String hash = p.get("content_hash");
		records.values().stream()
				.filter(r -> hash != null && !hash.equals("0") && hash.equals(r.opt("content_hash")) && bytes.containsKey(r.getInt("id")))
				.findFirst().ifPresent(r -> bytes.put(record.getInt("id"), bytes.get(r.getInt("id"))));
		answer(ex, 201, record);
	}

	/** Renames or moves a record (children of a directory follow), or sets a new content hash. */
	private synchronized void change(Exchange ex, int id) throws Exception {
		JSONObject record = records.get(id);
		Map<String, String> p = ex.params();
		if (record != null && p.containsKey("filename")) {
			String oldFull = full(record);
			if (p.containsKey("path")) {
				addParents(p.get("path"));
				record.put("path", p.get("path"));
			}
			record.put("filename", p.get("filename"));
			String newFull = full(record);
			for (JSONObject child : records.values()) {
				String path = child.getString("path");
				if (path.equals(oldFull) || path.startsWith(oldFull + "/")) {
					child.put("path", newFull + path.substring(oldFull.length()));
				}
			}
		}
		if (record != null && p.containsKey("content_hash")) {
			record.put("content_hash", p.get("content_hash")).put("uploaded", false);
		}
		answer(ex, 200, record);
	}

	private synchronized void uploaded(Exchange ex, int id) throws Exception {
		JSONObject record = records.get(id);
		if (record != null) {
			record.put("content_hash", ex.params().get("content_hash")).put("uploaded", true);
		}
		answer(ex, 200, record);
	}

	private synchronized void delete(Exchange ex, int id) throws Exception {
		JSONObject record = records.get(id);
		if (record == null) {
			notFound(ex);
			return;
		}
		String full = full(record);
		List<Integer> gone = new ArrayList<>();
		gone.add(id);
		records.values().stream()
				.filter(r -> r.getString("path").equals(full) || r.getString("path").startsWith(full + "/"))
				.forEach(r -> gone.add(r.getInt("id")));
		for (Integer each : gone) {
			records.remove(each);
			bytes.remove(each);
			properties.remove(each);
		}
		ex.send(200, record.toString());
	}

	private synchronized void store(Exchange ex, int id) throws Exception {
		if (!records.containsKey(id)) {
			notFound(ex);
			return;
		}
		bytes.put(id, ex.body());
		ex.send(200, "application/octet-stream", new byte[0]);
	}

	private synchronized void fetch(Exchange ex, int id) throws Exception {
		byte[] data = bytes.get(id);
		if (data == null) {
			notFound(ex);
			return;
		}
		ex.send(200, "application/octet-stream", data);
	}

	private synchronized void listProperties(Exchange ex, int id) throws Exception {
		if (!records.containsKey(id)) {
			notFound(ex);
			return;
		}
		ex.send(200, new JSONArray(properties.getOrDefault(id, Map.of()).values()).toString());
	}

	/** Reads a property, or updates it when json is given; 404 when the property is absent. */
	private synchronized void property(Exchange ex, int id, String key, JSONObject json) throws Exception {
		JSONObject property = properties.getOrDefault(id, Map.of()).get(key);
		if (property == null) {
			notFound(ex);
			return;
		}
		if (json != null) {
			property.put("property_type", json.opt("property_type")).put("string_value", json.opt("string_value"));
		}
		ex.send(200, property.toString());
	}

	private synchronized void createProperty(Exchange ex, int id) throws Exception {
		JSONObject json = ex.json();
		String key = json.optString("key", null);
		if (!records.containsKey(id) || key == null) {
			notFound(ex);
			return;
		}
		Map<String, JSONObject> map = properties.computeIfAbsent(id, k -> new TreeMap<>());
		if (map.containsKey(key)) {
			ex.send(422, ApiUsers.error("key", "has already been taken"));
		} else {
			JSONObject property = new JSONObject().put("key", key).put("property_type", json.opt("property_type"))
					.put("string_value", json.opt("string_value"));
			map.put(key, property);
			ex.send(201, property.toString());
		}
	}
}
