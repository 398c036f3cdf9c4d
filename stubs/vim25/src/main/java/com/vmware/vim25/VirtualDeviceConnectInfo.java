package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VirtualDeviceConnectInfo")
public class VirtualDeviceConnectInfo {
    /**
     * Lacks the SDK's startConnected field.
     */
    protected boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean value) {
        this.connected = value;
    }
}
