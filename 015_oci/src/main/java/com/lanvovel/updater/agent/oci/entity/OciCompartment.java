/*
 * OCI compartment carrying only an id and a name.
 */
package com.lanvovel.updater.agent.oci.entity;

public final class OciCompartment extends AbstractNamedEntity {

	public OciCompartment(String id, String name) {
		super(id, name);
	}
}
