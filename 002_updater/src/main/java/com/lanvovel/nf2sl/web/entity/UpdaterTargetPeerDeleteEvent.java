/*
 * JAXB element naming, by uuid, the target peer to delete; it arrives as a task's content.
 */
package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "peerDeleteEvent")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdaterTargetPeerDeleteEvent {

    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
