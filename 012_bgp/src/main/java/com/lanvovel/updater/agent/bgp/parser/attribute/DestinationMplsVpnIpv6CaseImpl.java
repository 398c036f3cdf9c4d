/*
 * Holds a list of MPLS VPN IPv6 prefixes with value equality, so two destinations compare by the
 * content and order of their lists.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import java.util.List;

public class DestinationMplsVpnIpv6CaseImpl implements DestinationMplsVpnIpv6Case {

    private final List<MplsVpnIpv6Prefix> prefixes;

    public DestinationMplsVpnIpv6CaseImpl(List<MplsVpnIpv6Prefix> prefixes) {
        this.prefixes = prefixes;
    }

    @Override
    public List<MplsVpnIpv6Prefix> getPrefixes() {
        return prefixes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means an instance of a subclass never equals an instance
        // of this class.
        if (o == null || getClass() != o.getClass()) return false;
        DestinationMplsVpnIpv6CaseImpl that = (DestinationMplsVpnIpv6CaseImpl) o;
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
        return "DestinationMplsVpnIpv6Case{" +
                "prefixes=" + prefixes +
                '}';
    }
}
