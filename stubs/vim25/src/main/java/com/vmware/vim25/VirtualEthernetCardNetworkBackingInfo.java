package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VirtualEthernetCardNetworkBackingInfo")
public class VirtualEthernetCardNetworkBackingInfo extends VirtualDeviceBackingInfo {
    /**
     * SDK class also inherits deviceName.
     */
    protected ManagedObjectReference network;

    public ManagedObjectReference getNetwork() {
        return network;
    }

    public void setNetwork(ManagedObjectReference value) {
        this.network = value;
    }
}
