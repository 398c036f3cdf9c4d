package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * A server object's id (the element text) and its type (the "type" attribute).
 */
@XmlType(name = "ManagedObjectReference")
public class ManagedObjectReference {
    @XmlValue
    protected String value;
    @XmlAttribute(name = "type", required = true)
    protected String type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }
}
