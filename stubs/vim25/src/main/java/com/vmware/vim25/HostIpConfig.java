package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "HostIpConfig")
public class HostIpConfig {
    protected String ipAddress;
    protected String subnetMask;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String value) {
        this.ipAddress = value;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String value) {
        this.subnetMask = value;
    }
}
