package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VirtualDevice")
public class VirtualDevice {
    /**
     * Three fields only; the SDK class also has controllerKey and unitNumber.
     */
    protected int key;
    protected VirtualDeviceBackingInfo backing;
    protected VirtualDeviceConnectInfo connectable;

    public int getKey() {
        return key;
    }

    public void setKey(int value) {
        this.key = value;
    }

    public VirtualDeviceBackingInfo getBacking() {
        return backing;
    }

    public void setBacking(VirtualDeviceBackingInfo value) {
        this.backing = value;
    }

    public VirtualDeviceConnectInfo getConnectable() {
        return connectable;
    }

    public void setConnectable(VirtualDeviceConnectInfo value) {
        this.connectable = value;
    }
}
