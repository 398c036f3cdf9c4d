package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VirtualEthernetCard")
public class VirtualEthernetCard extends VirtualDevice {
    /**
     * Lacks the SDK's addressType field.
     */
    protected String macAddress;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String value) {
        this.macAddress = value;
    }
}
