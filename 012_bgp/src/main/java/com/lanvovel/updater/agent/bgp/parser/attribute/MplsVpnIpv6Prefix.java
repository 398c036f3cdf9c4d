package com.lanvovel.updater.agent.bgp.parser.attribute;

import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv6Prefix;

/**
 * One labeled VPN IPv6 route taken from reach or unreach NLRI. Labels are not kept.
 */
public interface MplsVpnIpv6Prefix {

    /**
     * Path identifier.
     * @return The path identifier. Zero if this field was not present in received NLRI.
     */
    int pathId();

    /**
     * Route Distinguisher value.
     * @return The route distinguisher value, represented as a 64 bit unsigned integer passed to Java as a signed long.
     */
    long getRouteDistinguisher();

    /**
     * Canonical mask representation and matching IPv6 address.
     * @return The IPv6 prefix.
     */
    Ipv6Prefix getIpv6Prefix();
}
