package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "HostVirtualNic")
public class HostVirtualNic {
    protected String device;
    protected String key;
    protected HostVirtualNicSpec spec;

    public String getDevice() {
        return device;
    }

    public void setDevice(String value) {
        this.device = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public HostVirtualNicSpec getSpec() {
        return spec;
    }

    public void setSpec(HostVirtualNicSpec value) {
        this.spec = value;
    }
}
