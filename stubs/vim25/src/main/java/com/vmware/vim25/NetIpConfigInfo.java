package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "NetIpConfigInfo")
public class NetIpConfigInfo {
    protected List<NetIpConfigInfoIpAddress> ipAddress;

    public List<NetIpConfigInfoIpAddress> getIpAddress() {
        if (ipAddress == null) {
            ipAddress = new ArrayList<>();
        }
        return ipAddress;
    }
}
