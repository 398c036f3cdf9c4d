package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "NetIpConfigInfoIpAddress")
public class NetIpConfigInfoIpAddress {
    protected String ipAddress;
    protected int prefixLength;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String value) {
        this.ipAddress = value;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(int value) {
        this.prefixLength = value;
    }
}
