/*
 * Hash key that scopes a PeerId to the device it was learned from, so the same peer reported by
 * two devices yields two distinct keys.
 */
package com.lanvovel.updater.agent.bgp.entity;

public final class PeerKey {

    private final long deviceIp;
    private final PeerId peerId;

    public PeerKey(long deviceIp, PeerId peerId) {
        this.deviceIp = deviceIp;
        // peerId must be non-null, because equals and hashCode call its methods without a check.
        this.peerId = peerId;
    }

    public long getDeviceIp() {
        return deviceIp;
    }

    public PeerId getPeerId() {
        return peerId;
    }

    @Override
    public String toString() {
        return "PeerKey{" +
                "deviceIp=" + deviceIp +
                ", peerId=" + peerId +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PeerKey peerKey = (PeerKey) o;

        if (deviceIp != peerKey.deviceIp) return false;
        return peerId.equals(peerKey.peerId);
    }

    @Override
    public int hashCode() {
        int result = (int) (deviceIp ^ (deviceIp >>> 32));
        result = 31 * result + peerId.hashCode();
        return result;
    }
}
