/*
 * Immutable value that pairs a source subnet id and a destination subnet id with an IPv4 address
 * range. toString prints both range bounds as dotted addresses through InetAddressUtils.
 */
package com.lanvovel.updater.agent.gcp.entity;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class GcpRoute {
    private final long srcSubnetId;
    private final long dstSubnetId;
    private final IP4Range range;

    public GcpRoute(long srcSubnetId, long dstSubnetId, IP4Range range) {
        this.srcSubnetId = srcSubnetId;
        this.dstSubnetId = dstSubnetId;
        this.range = range;
    }

    public long getSrcSubnetId() {
        return srcSubnetId;
    }

    public long getDstSubnetId() {
        return dstSubnetId;
    }

    public IP4Range getRange() {
        return range;
    }

    @Override
    public String toString() {
        // toString needs a non-null range because it calls getLow and getHigh on it, and the
        // constructor stores whatever it is given.
        return  "GcpRoute{" +
                "srcSubnetId=" + srcSubnetId +
                ", dstSubnetId=" + dstSubnetId +
                ", range=[" + InetAddressUtils.ip4ToString(range.getLow()) + ", " + InetAddressUtils.ip4ToString(range.getHigh()) + "]" +
                '}';
    }
}
