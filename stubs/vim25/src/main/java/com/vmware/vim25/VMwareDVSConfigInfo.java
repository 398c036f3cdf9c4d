package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VMwareDVSConfigInfo")
public class VMwareDVSConfigInfo extends DVSConfigInfo {
    protected VMwareIpfixConfig ipfixConfig;

    public VMwareIpfixConfig getIpfixConfig() {
        return ipfixConfig;
    }

    public void setIpfixConfig(VMwareIpfixConfig value) {
        this.ipfixConfig = value;
    }
}
