/*
 * A plain holder of a role's id and name; the no-argument form gives id 0 and an empty name.
 */
package com.oe.common.model;

/**
 * The role a user has in the organisation. Local mode has the empty role.
 */
public class Role {

	private long id;
	private String name = "";

	public Role() {
	}

	public Role(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
