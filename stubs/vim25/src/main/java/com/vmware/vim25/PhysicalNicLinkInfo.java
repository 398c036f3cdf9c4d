package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "PhysicalNicLinkInfo")
public class PhysicalNicLinkInfo {
    protected int speedMb;
    protected boolean duplex;

    public int getSpeedMb() {
        return speedMb;
    }

    public void setSpeedMb(int value) {
        this.speedMb = value;
    }

    public boolean isDuplex() {
        return duplex;
    }

    public void setDuplex(boolean value) {
        this.duplex = value;
    }
}
