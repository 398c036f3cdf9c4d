/*
 * Mutable per-peer state: a fixed PeerId plus a changeable Adj-RIB-In type and two flags, peer
 * down and end of RIB, which start false and are set by callers.
 */
package com.lanvovel.updater.agent.bgp.entity;

import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.AdjRibInType;

public class BgpPeer
{
    private final PeerId pId;
    /**
     * Not final, so the RIB type can be replaced after construction through setType.
     */
    private AdjRibInType type;

    private boolean down = false;
    private boolean endOfRib = false;

    public BgpPeer(PeerId pId, AdjRibInType type) {
        this.pId = pId;
        this.type = type;
    }

    public PeerId getPeerId() {
        return pId;
    }

    public AdjRibInType getType() {
        return type;
    }

    public void setType(AdjRibInType type) {
        this.type = type;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public boolean isEndOfRib() {
        return endOfRib;
    }

    public void setEndOfRib(boolean endOfRib) {
        this.endOfRib = endOfRib;
    }
}
