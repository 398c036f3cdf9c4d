/*
 * Holds one decoded IPv6 VPN route entry, pairing path identifier, route distinguisher and prefix
 * as built by the NLRI parser, with value semantics so equal entries compare and hash alike.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv6Prefix;

public class MplsVpnIpv6PrefixImpl implements MplsVpnIpv6Prefix {

    private final int pathId;
    private final Ipv6Prefix ipv6Prefix;
    private final long routeDistinguisher;

    public MplsVpnIpv6PrefixImpl(int pathId, Ipv6Prefix ipv6Prefix, long routeDistinguisher) {
        this.pathId = pathId;
        this.ipv6Prefix = ipv6Prefix;
        this.routeDistinguisher = routeDistinguisher;
    }

    @Override
    public int pathId() {
        return pathId;
    }

    @Override
    public long getRouteDistinguisher() {
        return routeDistinguisher;
    }

    @Override
    public Ipv6Prefix getIpv6Prefix() {
        return ipv6Prefix;
    }

    /**
     * Compares all three fields and requires the exact same class, so a subclass instance is never
     * equal to this one.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MplsVpnIpv6PrefixImpl that = (MplsVpnIpv6PrefixImpl) o;

        if (pathId != that.pathId) {
            return false;
        }
        if (routeDistinguisher != that.routeDistinguisher) {
            return false;
        }
        return ipv6Prefix.equals(that.ipv6Prefix);
    }

    @Override
    public int hashCode() {
        int result = pathId;
        result = 31 * result + ipv6Prefix.hashCode();
        // Folds the 64-bit route distinguisher into the hash by XOR of its high and low halves,
        // covering the same fields equals checks.
        result = 31 * result + (int) (routeDistinguisher ^ (routeDistinguisher >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The path identifier appears only when nonzero, and both numbers print in hex, so a route
        // distinguisher of -1 shows as ffffffffffffffff.
        return "MplsVpnIpv6PrefixImpl{" +
                (pathId != 0 ? "pathId=" + Integer.toHexString(pathId) + ", " : "") +
                "ipv6Prefix=" + ipv6Prefix +
                ", routeDistinguisher=" + Long.toHexString(routeDistinguisher) + "}";
    }
}
