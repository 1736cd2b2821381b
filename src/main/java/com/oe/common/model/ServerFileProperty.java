/*
 * Holds a key and type fixed at construction, plus a value that is read from and written to JSON
 * under string_value.
 */
package com.oe.common.model;

import org.json.JSONObject;

/**
 * A property stored with a file on the server (v1/files/{id}/properties/{key}).
 */
public class ServerFileProperty {

	private final String key;
	private final String type;
	private String value;

	public ServerFileProperty(String key, String type) {
		this.key = key;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void loadFromJson(JSONObject json) {
		// A missing string_value sets the value to null rather than keeping the old one.
		value = json.optString("string_value", null);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("key", key);
		json.put("property_type", type);
		// For a null value, JSONObject.put removes the key, so string_value is then left out of
		// the JSON.
		json.put("string_value", value);
		return json;
	}
}
