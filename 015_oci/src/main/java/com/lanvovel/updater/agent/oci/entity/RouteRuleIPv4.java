/*
 * IPv4 route rule whose rank is the index of its IP4Range.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.oci.OciAgentUtils;

public final class RouteRuleIPv4 extends RouteRule<IP4Range> {

	public RouteRuleIPv4(String destId, IP4Range range) {
		super(destId, range);
	}

	@Override
	public int getRank() {
		// The rank is not stored; it is read from the range on every call.
		return range.getIndex();
	}

	@Override
	public String toString() {
		// The destination OCID is shortened and the range bounds are printed through ip4ToString.
		return "Rule4{destId=" + OciAgentUtils.truncateOcid(destId) + ", rank=" + range.getIndex() +
				", range=[" + InetAddressUtils.ip4ToString(range.getLow()) + ", " +
				InetAddressUtils.ip4ToString(range.getHigh()) + "]}";
	}
	
}
