/*
 * IPv4 route made of a destination resource and the address range of a CIDR, with its rank taken
 * from the range's index. The builders either parse a CIDR or derive a new route that keeps the
 * original's region, destination and rank but has a different range. Equality uses only the
 * destination id and the range, so two routes that differ only in region, type or rank are equal.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class AwsRoute extends Route<IP4Range> {
    private final IP4Range range;

    public AwsRoute(String region, String dstResourceId, AwsResourceType dstResourceType, int rank, IP4Range range) {
        super(region, dstResourceId, dstResourceType, rank);
        this.range = range;
    }

    /**
     * Returns null when the CIDR does not parse. Region is left null.
     */
    public static AwsRoute build(String dstResourceId, AwsResourceType dstResourceType, String cidr) {
        final IP4Range range = InetAddressUtils.cidrToRange(cidr);
        return range != null ? new AwsRoute(null, dstResourceId, dstResourceType, range.getIndex(), range) : null;
    }

    /**
     * The new range keeps the original route's rank instead of getting one from low and high.
     */
    public static AwsRoute build(AwsRoute route, int low, int high) {
        return build(route, new IP4Range(route.rank, low, high));
    }

    public static AwsRoute build(AwsRoute route, IP4Range range) {
        return new AwsRoute(route.region, route.dstResourceId, route.dstResourceType, route.rank, range);
    }

    public static AwsRoute build(String region, String dstResourceId, String cidr) {
        final IP4Range range = InetAddressUtils.cidrToRange(cidr);
        if (range != null) {
            final AwsResourceType type;
            // Only the exact id "AMAZON" maps to AMAZON; any other id, including null, becomes
            // OTHER.
            if ("AMAZON".equals(dstResourceId)) {
                type = AwsResourceType.AMAZON;
            }
            else {
                type = AwsResourceType.OTHER;
            }
            return new AwsRoute(region, dstResourceId, type, range.getIndex(), range);
        }
        return null;
    }

    @Override
    public IP4Range getRange() {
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

        final AwsRoute awsRoute = (AwsRoute) o;

        // dstResourceId must be non-null, because both equals and hashCode call methods on it.
        if (!dstResourceId.equals(awsRoute.dstResourceId)) {
            return false;
        }

        return range.equals(awsRoute.range);
    }

    @Override
    public int hashCode() {
        int result = dstResourceId.hashCode();
        result = 31 * result + range.hashCode();
        return result;
    }
}
