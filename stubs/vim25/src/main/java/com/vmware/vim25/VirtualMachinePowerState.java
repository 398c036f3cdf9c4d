package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VirtualMachinePowerState")
@XmlEnum
public enum VirtualMachinePowerState {
    @XmlEnumValue("poweredOff") POWERED_OFF("poweredOff"),
    @XmlEnumValue("poweredOn") POWERED_ON("poweredOn"),
    @XmlEnumValue("suspended") SUSPENDED("suspended");

    private final String value;

    VirtualMachinePowerState(String value) {
        this.value = value;
    }

    /**
     * Unlike the SDK enum, there is no static fromValue.
     */
    public String value() {
        return value;
    }
}
