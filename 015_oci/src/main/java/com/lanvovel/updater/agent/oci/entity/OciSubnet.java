/*
 * Immutable OCI subnet record built through its Builder. It holds the VCN id, CIDR, route table id
 * and router IP alongside the shared OCI fields. The constructor computes OCID hashes of the VCN
 * id and the subnet's own id once, so callers read them as plain longs without hashing again.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.updater.agent.oci.OciAgentUtils;

public final class OciSubnet extends AbstractOciEntity {

	private final String vcnId;
	private final String cidr;
	private final String routeTableId;
	private final int routerIp;
	
	private final long vcnIdHash;
	private final long subnetIdHash;
	
	private OciSubnet(Builder bld) {
		
		super(bld.id, bld.tenancy, bld.compartment, bld.region, bld.name, bld.version);
		
		this.vcnId = bld.vcnId;
		this.cidr = bld.cidr;
		this.routeTableId = bld.routeTableId;
		this.routerIp = bld.routerIp;
		
		this.vcnIdHash = OciAgentUtils.getOcidHash(vcnId);
		this.subnetIdHash = OciAgentUtils.getOcidHash(bld.id);
	}
	
	public String getVcnId() {
		return vcnId;
	}
	
	public long getVcnIdHash() {
		return vcnIdHash;
	}

	public long getSubnetIdHash() {
		return subnetIdHash;
	}

	public String getCidr() {
		return cidr;
	}
	
	public String getRouteTableId() {
		return routeTableId;
	}
	
	public int getRouterIp() {
		return routerIp;
	}

	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * Fields left unset stay null, or 0 for routerIp and version. build performs no checks on
	 * them.
	 */
	public static class Builder {
		
		private String id;
		private OciTenancy tenancy;
		private OciCompartment compartment;
		private OciRegion region;
		private String vcnId;
		private String name;
		private String cidr;
		private String routeTableId;
		private int routerIp;
		private int version;
	
		public Builder id(String ocid) {
			id = ocid;
			return this;
		}
		
		public Builder tenancy(OciTenancy tenancy) {
			this.tenancy = tenancy;
			return this;
		}
		
		public Builder compartment(OciCompartment compartment) {
			this.compartment = compartment;
			return this;
		}
		
		public Builder region(OciRegion region) {
			this.region = region;
			return this;
		}
		
		public Builder vcnId(String ocid) {
			vcnId = ocid;
			return this;
		}
		
		public Builder name(String name) {
			this.name = name;
			return this;
		}
		
		public Builder cidr(String cidr) {
			this.cidr = cidr;
			return this;
		}
		
		public Builder routeTableId(String ocid) {
			routeTableId = ocid;
			return this;
		}
		
		public Builder routerIp(int ip) {
			routerIp = ip;
			return this;
		}
		
		public Builder version(int version) {
			this.version = version;
			return this;
		}

		public OciSubnet build() {
			// Each call creates a new subnet from the builder's current values, so one builder can
			// produce several subnets.
			return new OciSubnet(this);
		}
	}
}
