/*
 * Represents an IPv4 address range labelled with a provider, region and service, whose rank is the
 * index stored in its IP4Range. A range is built either from a CIDR string or by copying another
 * range's labels onto new bounds.
 */
package com.lanvovel.updater.agent.range;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public final class Range4 extends AbstractRange<IP4Range> {
    private final IP4Range range;

    public Range4(String provider, String region, String serviceName, IP4Range range) {
        super(provider, region, serviceName);
        this.range = range;
    }

    /**
     * The source route's rank becomes the new range's index, so a piece cut from a range orders
     * the same as the original. For example, low 10 and high 20 taken from a rank 3 route give
     * IP4Range(3, 10, 20).
     */
    public static Range4 build(Range4 route, int low, int high) {
        return build(route, new IP4Range(route.getRank(), low, high));
    }

    public static Range4 build(Range4 route, IP4Range range) {
        return new Range4(route.provider, route.region, route.serviceName, range);
    }

    /**
     * Returns null when cidrToRange yields null, so callers must check the result.
     */
    public static Range4 build(String provider, String region, String service, String cidr) {
        IP4Range range = InetAddressUtils.cidrToRange(cidr);
        if (range != null) {
            return new Range4(provider, region, service, range);
        }
        return null;
    }

    @Override
    public IP4Range getRange() {
        return range;
    }

    @Override
    public int getRank() {
        return range.getIndex();
    }

    @Override
    public String toString() {
        // Bounds are printed in address form through ip4ToString rather than as raw ints.
        return "Range4{" +
                "provider=" + provider +
                " region=" + region +
                " service=" + serviceName +
                " range=[" + InetAddressUtils.ip4ToString(range.getLow()) + ", " + InetAddressUtils.ip4ToString(range.getHigh()) + "]" +
                " rank=" + range.getIndex() +
                "}";
    }
}
