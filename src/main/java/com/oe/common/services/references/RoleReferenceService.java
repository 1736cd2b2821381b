/*
 * Reference service for the role list; its only job is to give the reference name that the shared
 * reference code uses.
 */
package com.oe.common.services.references;

import com.oe.common.model.references.RoleReference;

/**
 * The roles reference list (v1/roles on the server).
 */
public class RoleReferenceService implements IReferenceService<RoleReference> {

	@Override
	public String getRefName() {
		// The server's name for this reference list, as in v1/roles.
		return "roles";
	}
}
