/*
 * Holds the prefix list that the MPLS VPN IPv4 NLRI parser builds, with value equality so two
 * parsed destinations compare by content.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import java.util.List;

public class DestinationMplsVpnIpv4CaseImpl implements DestinationMplsVpnIpv4Case {

    private final List<MplsVpnIpv4Prefix> prefixes;

    public DestinationMplsVpnIpv4CaseImpl(List<MplsVpnIpv4Prefix> prefixes) {
        this.prefixes = prefixes;
    }

    @Override
    public List<MplsVpnIpv4Prefix> getPrefixes() {
        return prefixes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means an instance of a subclass never equals an instance
        // of this class.
        if (o == null || getClass() != o.getClass()) return false;
        DestinationMplsVpnIpv4CaseImpl that = (DestinationMplsVpnIpv4CaseImpl) o;
        // List equality follows order, so the same prefixes in another order compare unequal, and
        // hashCode agrees with that.
        return prefixes.equals(that.prefixes);
    }

    @Override
    public int hashCode() {
        return prefixes.hashCode();
    }

    @Override
    public String toString() {
        return "DestinationMplsVpnIpv4Case{" +
                "prefixes=" + prefixes +
                '}';
    }
}
