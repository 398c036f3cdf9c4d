/*
 * A base for routes from one network to a remote address range, generic over the range type. Ids
 * and range are fixed at construction. The two hashes stay 0 until their setters are called.
 */
package com.lanvovel.updater.agent.azure.entity;

import com.lanvovel.updater.agent.routes.IRoute;

public abstract class Route<E> implements IRoute<E> {

    protected final String networkId;

    protected final String remoteNetworkId;

    protected final int rank;

    protected final E range;

    protected long networkHash;

    protected long remoteNetworkHash;

    /**
     * Both ids are lowercased, so null ids throw NullPointerException. The range is stored by
     * reference, and rank is kept exactly as passed.
     */
    protected Route(String networkId, String remoteNetworkId, E remoteRange, int rank) {
        this.networkId = networkId.toLowerCase();
        this.remoteNetworkId = remoteNetworkId.toLowerCase();
        this.range = remoteRange;
        this.rank = rank;
    }

    public String getNetworkId() {
        return networkId;
    }

    public String getRemoteNetworkId() {
        return remoteNetworkId;
    }

    public int getRank() {
        return rank;
    }

    public E getRange() {
        return range;
    }

    public long getNetworkHash() {
        return networkHash;
    }

    /**
     * Setters for the hashes exist because the constructor never fills them in.
     */
    public void setNetworkHash(long networkHash) {
        this.networkHash = networkHash;
    }

    public long getRemoteNetworkHash() {
        return remoteNetworkHash;
    }

    public void setRemoteNetworkHash(long remoteNetworkHash) {
        this.remoteNetworkHash = remoteNetworkHash;
    }

}
