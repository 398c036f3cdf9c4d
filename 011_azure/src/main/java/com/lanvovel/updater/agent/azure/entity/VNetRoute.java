/*
 * An IPv4 route whose remote range is an IP4Range. Rank either comes from the caller or defaults
 * to the range's index.
 */
package com.lanvovel.updater.agent.azure.entity;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class VNetRoute extends Route<IP4Range> {

    public VNetRoute(String networkId, String remoteNetworkId, IP4Range remoteRange, int rank) {
        super(networkId, remoteNetworkId, remoteRange, rank);
    }

    /**
     * Rank is taken from remoteRange.getIndex(), so a null range throws NullPointerException here.
     */
    public VNetRoute(String networkId, String remoteNetworkId, IP4Range remoteRange) {
        super(networkId, remoteNetworkId, remoteRange, remoteRange.getIndex());
    }

    @Override
    public String toString() {
        // Range bounds are rendered as dotted IPv4 text through InetAddressUtils.ip4ToString.
        return "VNetRoute{" +
                "networkId=" + networkId +
                " networkHash=" + networkHash +
                " remoteNetworkId=" + remoteNetworkId +
                " remoteNetworkHash=" + remoteNetworkHash +
                " range=[" + InetAddressUtils.ip4ToString(range.getLow()) + ", " + InetAddressUtils.ip4ToString(range.getHigh()) + ']' +
                " rank=" + rank +
                '}';
    }

}
