package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The controller's server configuration: the UDP port of its IPFIX collector, which listens on the
 * controller's host.
 */
@XmlRootElement(name = "config")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigElement {

    private int ipfixPort;

    public int getIpfixPort() {
        return ipfixPort;
    }

    public void setIpfixPort(int ipfixPort) {
        this.ipfixPort = ipfixPort;
    }
}
