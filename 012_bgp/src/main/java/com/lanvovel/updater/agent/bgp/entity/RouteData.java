/*
 * Immutable route attributes: an AS sequence and communities tagged with a peer distinguisher,
 * plus an id. Instances compare by content only, so routes with equal attributes collapse to one
 * entry in sets and maps whatever their ids.
 */
package com.lanvovel.updater.agent.bgp.entity;

import java.util.Objects;

public class RouteData {

    private final long id;
    private final long peerDistinguisher;
    private final AsSequence sequence;
    private final CommunitiesSequence communities;

    public RouteData(long id, long peerDistinguisher, AsSequence sequence, CommunitiesSequence communities) {
        this.id = id;
        this.peerDistinguisher = peerDistinguisher;
        this.sequence = sequence;
        this.communities = communities;
    }

    /**
     * Returns a copy with the new distinguisher and the same id and sequences, leaving this
     * instance unchanged.
     */
    public RouteData setPeerDistinguisher(long pd) {
        return new RouteData(this.id, pd, this.sequence, this.communities);
    }

    public long getId() {
        return id;
    }

    public long getPeerDistinguisher() {
        return peerDistinguisher;
    }

    public AsSequence getSequence() {
        return sequence;
    }

    public CommunitiesSequence getCommunities() {
        return communities;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouteData routeData = (RouteData) o;

        // id is left out of equals and hashCode; Objects.equals lets either sequence be null.
        if (peerDistinguisher != routeData.peerDistinguisher) return false;
        if (!Objects.equals(sequence, routeData.sequence)) return false;
        return Objects.equals(communities, routeData.communities);
    }

    @Override
    public int hashCode() {
        return Objects.hash(peerDistinguisher, sequence, communities);
    }

    public String toString() {
        // Omits id; the distinguisher is shown in hex.
        return "{pd=" + Long.toHexString(peerDistinguisher) +
                ", as=" + sequence +
                ", com=" + communities + "}";
    }
}
