/*
 * A JAXB binding of one virtualWire element, read from its fields: object id, name, VDN id and the
 * vdsContextWithBacking child that names the backing port group. It has no setters, so its values
 * come from the unmarshalled XML.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A logical switch (VXLAN network) and the port group that backs it.
 */
@XmlRootElement(name = "virtualWire")
@XmlAccessorType(XmlAccessType.FIELD)
public class VirtualWire {

    private String objectId;
    private String name;
    private String vdnId;
    /**
     * The element name differs from the field name. Without this mapping, field access would look
     * for an element named backing.
     */
    @XmlElement(name = "vdsContextWithBacking")
    private VdsContextWithBacking backing;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getVdnId() {
        return vdnId;
    }

    public VdsContextWithBacking getBacking() {
        return backing;
    }
}
