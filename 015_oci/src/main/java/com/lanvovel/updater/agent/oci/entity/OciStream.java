/*
 * Immutable OCI stream entity holding an endpoint and an enabled flag on top of the common OCI
 * fields.
 */
package com.lanvovel.updater.agent.oci.entity;

public final class OciStream extends AbstractOciEntity {

	private final String endpoint;
	private final boolean enabled;
	
	public OciStream(String id, OciTenancy tenancy, OciCompartment compartment, OciRegion region,	String name,
			String endpoint, boolean enabled, int version) {
		
		super(id, tenancy, compartment, region, name, version);
		this.endpoint = endpoint;
		this.enabled = enabled;
	}
	
	/**
	 * Copies the given stream with a new enabled status
	 */
	public OciStream(OciStream s, boolean enabled) {
		// Since enabled cannot change in place, a status change produces a new object with every
		// other field, version included, carried over.
		this(s.getId(), s.getTenancy(), s.getCompartment(), s.getRegion(), s.getName(), s.endpoint,
				enabled, s.getVersion());
	}

	public String getEndpoint() {
		return endpoint;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
}
