/*
 * Defines an MPLS SAFI identity for table keys; VALUE is its single instance, a lambda supplying
 * implementedInterface, used by the MPLS IPv4 and IPv6 parsers' TYPE.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.SubsequentAddressFamily;

public interface MplsSubsequentAddressFamily extends SubsequentAddressFamily {
    MplsSubsequentAddressFamily VALUE = () -> MplsSubsequentAddressFamily.class;

    @Override
    Class<? extends MplsSubsequentAddressFamily> implementedInterface();
}
