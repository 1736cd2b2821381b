/*
 * A reference item with an id and a name, built either from JSON or from a name alone, and written
 * back to JSON under the same two keys.
 */
package com.oe.common.model.references;

import java.util.Objects;

import org.json.JSONObject;

/**
 * An item of a reference list (id and name). Subclasses need public constructors taking a
 * JSONObject and a String, which IReferenceService calls by reflection.
 */
public class CommonReference {

	private long id;
	private String name;

	public CommonReference(JSONObject json) {
		// Missing keys default to id 0 and an empty name.
		id = json.optLong("id", 0);
		name = json.optString("name", "");
	}

	/**
	 * A name-only item keeps id 0 until setId is called.
	 */
	public CommonReference(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		return json;
	}

	@Override
	public boolean equals(Object o) {
		// Comparing getClass keeps items of different subclasses apart, even when their ids and
		// names are equal.
		return o != null && o.getClass() == getClass() && id == ((CommonReference) o).id
				&& Objects.equals(name, ((CommonReference) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name);
	}

	@Override
	public String toString() {
		return name;
	}
}
