package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DVSConfigSpec")
public class DVSConfigSpec {
    protected String configVersion;
    protected String switchIpAddress;

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String value) {
        this.configVersion = value;
    }

    public String getSwitchIpAddress() {
        return switchIpAddress;
    }

    public void setSwitchIpAddress(String value) {
        this.switchIpAddress = value;
    }
}
