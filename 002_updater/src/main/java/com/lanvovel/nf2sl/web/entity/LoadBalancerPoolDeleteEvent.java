package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "poolDeleteEvent")
@XmlAccessorType(XmlAccessType.FIELD)
public class LoadBalancerPoolDeleteEvent {

    private int id;

    public int getId() {
        return id;
    }
}
