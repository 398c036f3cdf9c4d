/*
 * JAXB element carrying a server state string, which can arrive as a task's content because
 * UpdaterTask lists it in XmlSeeAlso.
 */
package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * State of the controller's server: STARTED or STOPPED.
 */
@XmlRootElement(name = "serverStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerStatus {

    private String state;

    /**
     * No-argument constructor for JAXB, which fills state directly through field access.
     */
    ServerStatus() {
    }

    public ServerStatus(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
