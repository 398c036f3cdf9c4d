/*
 * Immutable value that identifies a peer by type, 64-bit distinguisher and 32-bit BGP identifier;
 * all three fields take part in equals and hashCode, so it can key hash maps.
 */
package com.lanvovel.updater.agent.bgp.entity;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class PeerId {

    private final byte peerType;
    private final long peerDistinguisher;
    private final int bgpId;

    public PeerId(byte peerType, long peerDistinguisher, int bgpId) {
        this.peerType = peerType;
        this.peerDistinguisher = peerDistinguisher;
        this.bgpId = bgpId;
    }

    public byte getPeerType() {
        return peerType;
    }

    public long getPeerDistinguisher() {
        return peerDistinguisher;
    }

    public int getBgpId() {
        return bgpId;
    }

    public String toString() {
        // Prints the distinguisher in unsigned hex, so -1 shows as ffffffffffffffff, and prints
        // the identifier as a dotted IPv4 address.
        return "{peerType=" + peerType + ", " +
                "peerDistinguisher=" + Long.toHexString(peerDistinguisher) +
                ", bgpId=" + InetAddressUtils.ip4ToString(bgpId) + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PeerId peerId = (PeerId) o;

        if (peerType != peerId.peerType) return false;
        if (peerDistinguisher != peerId.peerDistinguisher) return false;
        return bgpId == peerId.bgpId;
    }

    @Override
    public int hashCode() {
        int result = (int) peerType;
        // Folds the 64-bit distinguisher into 32 bits by XORing its high and low halves, the same
        // mix Long.hashCode uses.
        result = 31 * result + (int) (peerDistinguisher ^ (peerDistinguisher >>> 32));
        result = 31 * result + bgpId;
        return result;
    }
}
