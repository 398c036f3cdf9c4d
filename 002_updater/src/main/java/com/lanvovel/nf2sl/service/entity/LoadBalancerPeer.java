/*
 * A pool member known only by its peer UUID, read from XML.
 */
package com.lanvovel.nf2sl.service.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class LoadBalancerPeer {

    private String peerUuid;

    public String getPeerUuid() {
        return peerUuid;
    }
}
