/*
 * IPv6 counterpart of AwsRoute: a destination resource with an IP6Range parsed from a CIDR, and a
 * rank taken from that range's index. Derived routes keep region, destination and rank and replace
 * only the range, whose bounds are Int128 values. equals and hashCode look only at the destination
 * id and the range, so region, resource type and rank do not affect map or set membership.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.Int128;

public class AwsRoute6 extends Route<IP6Range> {
    private final IP6Range range;

    public AwsRoute6(String region, String dstResourceId, AwsResourceType dstResourceType, int rank, IP6Range range) {
        super(region, dstResourceId, dstResourceType, rank);
        this.range = range;
    }

    public static AwsRoute6 build(String dstResourceId, AwsResourceType dstResourceType, String cidr) {
        final IP6Range range = InetAddressUtils.cidr6ToRange(cidr);
        // A CIDR that does not parse gives null instead of a route; region stays null on success.
        return range != null ? new AwsRoute6(null, dstResourceId, dstResourceType, range.getIndex(), range) : null;
    }

    public static AwsRoute6 build(AwsRoute6 route, Int128 low, Int128 high) {
        // The rank is copied from the source route rather than computed from the new bounds.
        return build(route, new IP6Range(route.rank, low, high));
    }

    public static AwsRoute6 build(AwsRoute6 route, IP6Range range) {
        return new AwsRoute6(route.region, route.dstResourceId, route.dstResourceType, route.rank, range);
    }

    public static AwsRoute6 build(String region, String dstResourceId, String cidr) {
        final IP6Range range = InetAddressUtils.cidr6ToRange(cidr);
        if (range != null) {
            final AwsResourceType type;
            // Any destination id other than the literal "AMAZON", including null, is classed as
            // OTHER.
            if ("AMAZON".equals(dstResourceId)) {
                type = AwsResourceType.AMAZON;
            }
            else {
                type = AwsResourceType.OTHER;
            }
            return new AwsRoute6(region, dstResourceId, type, range.getIndex(), range);
        }
        return null;
    }

    @Override
    public IP6Range getRange() {
        return range;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AwsRoute6 awsRoute6 = (AwsRoute6) o;

        // Throws NullPointerException if this route's dstResourceId is null.
        if (!dstResourceId.equals(awsRoute6.dstResourceId)) {
            return false;
        }

        return range.equals(awsRoute6.range);
    }

    @Override
    public int hashCode() {
        int result = dstResourceId.hashCode();
        result = 31 * result + range.hashCode();
        return result;
    }
}
