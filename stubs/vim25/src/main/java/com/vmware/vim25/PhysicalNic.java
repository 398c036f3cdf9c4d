package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "PhysicalNic")
public class PhysicalNic {
    protected String key;
    protected String device;
    protected PhysicalNicLinkInfo linkSpeed;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String value) {
        this.device = value;
    }

    public PhysicalNicLinkInfo getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(PhysicalNicLinkInfo value) {
        this.linkSpeed = value;
    }
}
