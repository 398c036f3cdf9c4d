package com.lanvovel.nf2sl.service.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * A pool of NFO peers that share the load of the agents targeting it.
 */
@XmlRootElement(name = "pool")
@XmlAccessorType(XmlAccessType.FIELD)
public class LoadBalancerPool {

    private Integer id;
    private String name;
    @XmlElement(name = "peer")
    private List<LoadBalancerPeer> peers;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<LoadBalancerPeer> getPeers() {
        return peers;
    }
}
