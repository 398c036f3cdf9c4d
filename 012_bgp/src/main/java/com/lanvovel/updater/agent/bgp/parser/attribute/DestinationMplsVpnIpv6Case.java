/*
 * Lets a list of MPLS VPN IPv6 prefixes stand where the library expects a DestinationType,
 * reporting this interface as its implemented type.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import java.util.List;

import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.destination.DestinationType;

public interface DestinationMplsVpnIpv6Case extends DestinationType {

    List<MplsVpnIpv6Prefix> getPrefixes();

    @Override
    default Class<DestinationMplsVpnIpv6Case> implementedInterface() {
        return DestinationMplsVpnIpv6Case.class;
    }
}
