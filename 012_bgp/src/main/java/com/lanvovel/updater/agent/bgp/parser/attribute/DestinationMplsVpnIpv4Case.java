/*
 * Lets a list of MPLS VPN IPv4 prefixes stand where the library expects a DestinationType,
 * reporting this interface as its implemented type.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import java.util.List;

import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.destination.DestinationType;

public interface DestinationMplsVpnIpv4Case extends DestinationType {

    List<MplsVpnIpv4Prefix> getPrefixes();

    @Override
    default Class<DestinationMplsVpnIpv4Case> implementedInterface() {
        return DestinationMplsVpnIpv4Case.class;
    }
}
