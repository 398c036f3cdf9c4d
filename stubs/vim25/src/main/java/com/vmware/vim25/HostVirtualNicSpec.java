package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "HostVirtualNicSpec")
public class HostVirtualNicSpec {
    protected HostIpConfig ip;
    protected DistributedVirtualSwitchPortConnection distributedVirtualPort;
    protected String portgroup;
    protected String netStackInstanceKey;

    public HostIpConfig getIp() {
        return ip;
    }

    public void setIp(HostIpConfig value) {
        this.ip = value;
    }

    public DistributedVirtualSwitchPortConnection getDistributedVirtualPort() {
        return distributedVirtualPort;
    }

    public void setDistributedVirtualPort(DistributedVirtualSwitchPortConnection value) {
        this.distributedVirtualPort = value;
    }

    public String getPortgroup() {
        return portgroup;
    }

    public void setPortgroup(String value) {
        this.portgroup = value;
    }

    public String getNetStackInstanceKey() {
        return netStackInstanceKey;
    }

    public void setNetStackInstanceKey(String value) {
        this.netStackInstanceKey = value;
    }
}
