/*
 * Represents an IPv6 address range labelled with a provider, region and service, whose rank is the
 * index held in its IP6Range. It mirrors Range4, with Int128 bounds in place of ints.
 */
package com.lanvovel.updater.agent.range;

import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.Int128;

public class Range6 extends AbstractRange<IP6Range> {
    private final IP6Range range;

    public Range6(String provider, String region, String serviceName, IP6Range range) {
        super(provider, region, serviceName);
        this.range = range;
    }

    /**
     * The source route's rank is carried over as the index of the new IP6Range, and only the
     * bounds change. For example, bounds a and b taken from a rank 5 route give IP6Range(5, a, b).
     */
    public static Range6 build(Range6 route, Int128 low, Int128 high) {
        return build(route, new IP6Range(route.getRank(), low, high));
    }

    public static Range6 build(Range6 route, IP6Range range) {
        return new Range6(route.provider, route.region, route.serviceName, range);
    }

    /**
     * Yields null rather than a range when cidr6ToRange returns null, so callers must handle that.
     */
    public static Range6 build(String provider, String region, String service, String cidr) {
        IP6Range range = InetAddressUtils.cidr6ToRange(cidr);
        if (range != null) {
            return new Range6(provider, region, service, range);
        }
        return null;
    }

    @Override
    public IP6Range getRange() {
        return range;
    }

    @Override
    public int getRank() {
        return range.getIndex();
    }

    @Override
    public String toString() {
        // The Int128 bounds print through their own toString, not as formatted addresses.
        return "Range6{" +
                "provider=" + provider +
                " region=" + region +
                " service=" + serviceName +
                " range=[" + range.getLow() + ", " + range.getHigh() + "]" +
                " rank=" + range.getIndex() +
                "}";
    }
}
