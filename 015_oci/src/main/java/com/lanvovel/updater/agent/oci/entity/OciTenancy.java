/*
 * OCI tenancy carrying only an id and a name.
 */
package com.lanvovel.updater.agent.oci.entity;

public final class OciTenancy extends AbstractNamedEntity {

	public OciTenancy(String id, String name) {
		super(id, name);
	}
}
