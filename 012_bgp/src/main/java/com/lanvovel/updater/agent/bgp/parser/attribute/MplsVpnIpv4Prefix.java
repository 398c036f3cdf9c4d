/*
 * Describes one decoded MPLS VPN IPv4 entry: add-path ID, raw 64-bit route distinguisher and IPv4
 * prefix.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv4Prefix;

public interface MplsVpnIpv4Prefix {

    int getPathId();

    long getRouteDistinguisher();

    Ipv4Prefix getIpv4Prefix();
}
