package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DVSConfigInfo")
public class DVSConfigInfo {
    protected String name;
    protected DVPortSetting defaultPortConfig;
    protected String configVersion;
    protected String switchIpAddress;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public DVPortSetting getDefaultPortConfig() {
        return defaultPortConfig;
    }

    public void setDefaultPortConfig(DVPortSetting value) {
        this.defaultPortConfig = value;
    }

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
