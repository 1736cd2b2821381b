/*
 * Adds getRole, which builds a new Role from the item's id and name on every call.
 */
package com.oe.common.model.references;

import com.oe.common.model.Role;

import org.json.JSONObject;

/**
 * An item of the "roles" reference list.
 */
public class RoleReference extends CommonReference {

	public RoleReference(JSONObject json) {
		super(json);
	}

	public RoleReference(String name) {
		super(name);
	}

	public Role getRole() {
		return new Role(getId(), getName());
	}
}
