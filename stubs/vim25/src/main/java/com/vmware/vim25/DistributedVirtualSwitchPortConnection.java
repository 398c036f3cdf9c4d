package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DistributedVirtualSwitchPortConnection")
public class DistributedVirtualSwitchPortConnection {
    protected String switchUuid;
    protected String portgroupKey;
    protected String portKey;

    public String getSwitchUuid() {
        return switchUuid;
    }

    public void setSwitchUuid(String value) {
        this.switchUuid = value;
    }

    public String getPortgroupKey() {
        return portgroupKey;
    }

    public void setPortgroupKey(String value) {
        this.portgroupKey = value;
    }

    public String getPortKey() {
        return portKey;
    }

    public void setPortKey(String value) {
        this.portKey = value;
    }
}
