package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Where an agent's watch list goes: the primary controller, all peers, a pool or one peer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdaterTarget {

    @XmlType(name = "targetType")
    public enum Type {
        PRIMARY, ALL_PEERS, POOL, PEER
    }

    private Type type;
    private Integer poolId;
    private String peerUuid;

    public Type getType() {
        return type;
    }

    public Integer getPoolId() {
        return poolId;
    }

    public String getPeerUuid() {
        return peerUuid;
    }

    @Override
    public String toString() {
        return type + (poolId != null ? ":" + poolId : "") + (peerUuid != null ? ":" + peerUuid : "");
    }
}
