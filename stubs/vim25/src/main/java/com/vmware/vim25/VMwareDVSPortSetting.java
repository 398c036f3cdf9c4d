package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VMwareDVSPortSetting")
public class VMwareDVSPortSetting extends DVPortSetting {
    protected BoolPolicy ipfixEnabled;

    public BoolPolicy getIpfixEnabled() {
        return ipfixEnabled;
    }

    public void setIpfixEnabled(BoolPolicy value) {
        this.ipfixEnabled = value;
    }
}
