/*
 * IPv6 route whose range is an IP6Range.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.nf2sl.service.util.IP6Range;

public final class Route6 extends Route<IP6Range> {

	public Route6(long source, long dest, IP6Range range, int rank) {
		super(source, dest, range, rank);
	}

	public Route6(long source, long dest, IP6Range range) {
		// When no rank is given, the range's index serves as the rank.
		super(source, dest, range, range.getIndex());
	}

	@Override
	public String toString() {
		// The range bounds are printed through their own toString, unlike Route4, which formats
		// them itself.
		return "Route6{" +
				"src=" + Long.toUnsignedString(source) + ", dest=" + Long.toUnsignedString(dest) + ", rank=" + rank +
				", range=[" + range.getLow() + ", " + range.getHigh() + "]}";
	}
}
