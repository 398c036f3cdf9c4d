/*
 * An IPv6 route whose remote range is an IP6Range. Rank either comes from the caller or defaults
 * to the range's index.
 */
package com.lanvovel.updater.agent.azure.entity;

import com.lanvovel.nf2sl.service.util.IP6Range;

public class VNetRouteIPv6 extends Route<IP6Range> {

    public VNetRouteIPv6(String networkId, String remoteNetworkId, IP6Range remoteRange, int rank) {
        super(networkId, remoteNetworkId, remoteRange, rank);
    }

    /**
     * Rank comes from remoteRange.getIndex(), so the range must not be null.
     */
    public VNetRouteIPv6(String networkId, String remoteNetworkId, IP6Range remoteRange) {
        super(networkId, remoteNetworkId, remoteRange, remoteRange.getIndex());
    }

    @Override
    public String toString() {
        // Range bounds are printed through string concatenation, unlike the dotted conversion in
        // VNetRoute.
        return "VNetRouteIPv6{" +
                "networkId=" + networkId +
                " networkHash=" + networkHash +
                " remoteNetworkId=" + remoteNetworkId +
                " remoteNetworkHash=" + remoteNetworkHash +
                " range=[" + range.getLow() + ", " + range.getHigh() + ']' +
                " rank=" + rank +
                '}';
    }

}
