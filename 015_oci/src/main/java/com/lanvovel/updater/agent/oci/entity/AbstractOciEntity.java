/*
 * Immutable base for OCI resources. It adds a tenancy, compartment, region and version number to
 * the id and name kept by AbstractNamedEntity. All fields are set once in the constructor.
 */
package com.lanvovel.updater.agent.oci.entity;

public abstract class AbstractOciEntity extends AbstractNamedEntity {
	
	private final OciTenancy tenancy;
	private final OciCompartment compartment;
	private final OciRegion region;
	private final int version;
	
	protected AbstractOciEntity(String id, OciTenancy tenancy, OciCompartment compartment, OciRegion region,
			String name, int version) {
		
		super(id, name);
		
		this.tenancy = tenancy;
		this.compartment = compartment;
		this.region = region;
		this.version = version;
	}
	
	public OciTenancy getTenancy() {
		return tenancy;
	}

	public OciCompartment getCompartment() {
		return compartment;
	}

	public OciRegion getRegion() {
		return region;
	}

	public int getVersion() {
		return version;
	}
}
