/*
 * A peer endpoint bound to the XML element peer: UUID, name, URI, token and an optional pool id.
 * After creation only poolId can change; the other fields come from unmarshalling or, for PRIMARY,
 * from the private constructor.
 */
package com.lanvovel.nf2sl.service.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * An NFO peer that the updater feeds besides its primary controller.
 */
@XmlRootElement(name = "peer")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdaterTargetPeer {

    /**
     * The primary controller as a target; compared by identity.
     */
    public static final UpdaterTargetPeer PRIMARY = new UpdaterTargetPeer("", "primary");

    private String peerUuid;
    private String name;
    private String uri;
    private String token;
    private Integer poolId;

    UpdaterTargetPeer() {
    }

    /**
     * Used only for PRIMARY, which leaves uri, token and poolId null.
     */
    private UpdaterTargetPeer(String peerUuid, String name) {
        this.peerUuid = peerUuid;
        this.name = name;
    }

    public String getPeerUuid() {
        return peerUuid;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getToken() {
        return token;
    }

    public Integer getPoolId() {
        return poolId;
    }

    public void setPoolId(Integer poolId) {
        this.poolId = poolId;
    }

    /**
     * The token is left out of this string form.
     */
    @Override
    public String toString() {
        return "peer{uuid=" + peerUuid + ", name=" + name + ", uri=" + uri + ", poolId=" + poolId + '}';
    }
}
