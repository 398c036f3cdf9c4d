/*
 * Immutable OCI VCN record holding its CIDR string, its IPv4 and IPv6 address block lists, its
 * default route table id and a hash of its own OCID. The hash is computed once at construction.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.updater.agent.oci.OciAgentUtils;

import java.util.List;

public final class OciVcn extends AbstractOciEntity {
	
	private final String cidr;
	private final String defaultRouteTableId;
	private final long vcnIdHash;
	private final List<IP4Range> ip4Blocks;
	private final List<IP6Range> ip6Blocks;

	public OciVcn(String id, OciTenancy tenancy, OciCompartment compartment, OciRegion region,
			String name, String cidr, List<IP4Range> ip4Blocks, List<IP6Range> ip6Blocks,
			String defaultRouteTableId, int version) {
		
		super(id, tenancy, compartment, region, name, version);
		
		this.cidr = cidr;
		this.defaultRouteTableId = defaultRouteTableId;
		this.vcnIdHash = OciAgentUtils.getOcidHash(id);
		// The lists are kept by reference and returned unchanged by the getters. Any change the
		// caller makes to them later shows through this object.
		this.ip4Blocks = ip4Blocks;
		this.ip6Blocks = ip6Blocks;
	}
	
	public String getCidr() {
		return cidr;
	}

	public String getDefaultRouteTableId() {
		return defaultRouteTableId;
	}

	public long getVcnIdHash() {
		return vcnIdHash;
	}

	public List<IP4Range> getIp4Blocks() {
		return ip4Blocks;
	}
	
	public List<IP6Range> getIp6Blocks() {
		return ip6Blocks;
	}
}
