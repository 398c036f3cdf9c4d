package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DistributedVirtualPort")
public class DistributedVirtualPort {
    protected String key;
    protected DVPortConfigInfo config;
    protected String portgroupKey;
    protected DistributedVirtualSwitchPortConnectee connectee;
    protected DVPortState state;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public DVPortConfigInfo getConfig() {
        return config;
    }

    public void setConfig(DVPortConfigInfo value) {
        this.config = value;
    }

    public String getPortgroupKey() {
        return portgroupKey;
    }

    public void setPortgroupKey(String value) {
        this.portgroupKey = value;
    }

    public DistributedVirtualSwitchPortConnectee getConnectee() {
        return connectee;
    }

    public void setConnectee(DistributedVirtualSwitchPortConnectee value) {
        this.connectee = value;
    }

    public DVPortState getState() {
        return state;
    }

    public void setState(DVPortState value) {
        this.state = value;
    }
}
