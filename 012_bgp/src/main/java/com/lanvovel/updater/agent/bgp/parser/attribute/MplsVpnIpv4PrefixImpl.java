/*
 * Holds, in final fields, one entry built by the MPLS VPN IPv4 parser, compared and hashed on all
 * three fields.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv4Prefix;

public class MplsVpnIpv4PrefixImpl implements MplsVpnIpv4Prefix {
    private final int pathId;
    private final Ipv4Prefix ipv4Prefix;
    private final long routeDistinguisher;

    public MplsVpnIpv4PrefixImpl(int pathId, Ipv4Prefix ipv4Prefix, long routeDistinguisher) {
        this.pathId = pathId;
        this.ipv4Prefix = ipv4Prefix;
        this.routeDistinguisher = routeDistinguisher;
    }

    @Override
    public int getPathId() {
        return pathId;
    }

    @Override
    public Ipv4Prefix getIpv4Prefix() {
        return ipv4Prefix;
    }

    @Override
    public long getRouteDistinguisher() {
        return routeDistinguisher;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MplsVpnIpv4PrefixImpl that = (MplsVpnIpv4PrefixImpl) o;
        if (pathId != that.pathId) return false;
        if (routeDistinguisher != that.routeDistinguisher) return false;
        return ipv4Prefix.equals(that.ipv4Prefix);
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier hash over the same three fields that equals compares, so equal
        // entries hash alike.
        int result = pathId;
        result = 31 * result + ipv4Prefix.hashCode();
        // Folds the 64-bit RD into an int by XOR of its halves, the same result Long.hashCode
        // gives.
        result = 31 * result + (int) (routeDistinguisher ^ (routeDistinguisher >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Path ID 0, which the parser stores without add-path, is left out; path ID and RD print
        // in hex, so pathId 255 shows as ff.
        return "MplsVpnIpv4Prefix{" +
                (pathId != 0 ? "pathId=" + Integer.toHexString(pathId) + ", " : "") +
                "ipv4Prefix=" + ipv4Prefix +
                ", routeDistinguisher=" + Long.toHexString(routeDistinguisher) +
                '}';
    }
}
