package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DVPortStatus")
public class DVPortStatus {
    protected boolean linkUp;

    public boolean isLinkUp() {
        return linkUp;
    }

    public void setLinkUp(boolean value) {
        this.linkUp = value;
    }
}
