/*
 * IPv4 route whose range is an IP4Range.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public final class Route4 extends Route<IP4Range> {

	public Route4(long source, long dest, IP4Range range, int rank) {
		super(source, dest, range, rank);
	}

	public Route4(long source, long dest, IP4Range range) {
		// When no rank is given, the range's index serves as the rank.
		super(source, dest, range, range.getIndex());
	}

	@Override
	public String toString() {
		// Source and dest are printed unsigned, and the range bounds are printed through
		// ip4ToString.
		return "Route4{" +
				"src=" + Long.toUnsignedString(source) + ", dest=" + Long.toUnsignedString(dest) + ", rank=" + rank +
				", range=[" + InetAddressUtils.ip4ToString(range.getLow()) + ", " + InetAddressUtils.ip4ToString(range.getHigh()) + "]}";
	}
}
