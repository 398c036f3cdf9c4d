package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "GuestNicInfo")
public class GuestNicInfo {
    protected String network;
    protected List<String> ipAddress;
    protected String macAddress;
    protected boolean connected;
    protected int deviceConfigId;
    protected NetIpConfigInfo ipConfig;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String value) {
        this.network = value;
    }

    public List<String> getIpAddress() {
        if (ipAddress == null) {
            ipAddress = new ArrayList<>();
        }
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String value) {
        this.macAddress = value;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean value) {
        this.connected = value;
    }

    public int getDeviceConfigId() {
        return deviceConfigId;
    }

    public void setDeviceConfigId(int value) {
        this.deviceConfigId = value;
    }

    public NetIpConfigInfo getIpConfig() {
        return ipConfig;
    }

    public void setIpConfig(NetIpConfigInfo value) {
        this.ipConfig = value;
    }
}
