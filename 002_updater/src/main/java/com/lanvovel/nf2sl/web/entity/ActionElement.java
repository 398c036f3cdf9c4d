package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A controller request that carries no data besides its type.
 */
@XmlRootElement(name = "action")
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionElement {

    @XmlType(name = "actionType")
    public enum Type {
        LOGS_REQUEST, CERT_REQUEST
    }

    private Type type;

    ActionElement() {
    }

    public ActionElement(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
