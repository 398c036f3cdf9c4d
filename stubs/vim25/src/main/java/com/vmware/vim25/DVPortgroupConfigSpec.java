package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DVPortgroupConfigSpec")
public class DVPortgroupConfigSpec {
    protected String configVersion;
    protected DVPortSetting defaultPortConfig;

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String value) {
        this.configVersion = value;
    }

    public DVPortSetting getDefaultPortConfig() {
        return defaultPortConfig;
    }

    public void setDefaultPortConfig(DVPortSetting value) {
        this.defaultPortConfig = value;
    }
}
