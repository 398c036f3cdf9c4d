package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DistributedVirtualSwitchPortConnectee")
public class DistributedVirtualSwitchPortConnectee {
    protected ManagedObjectReference connectedEntity;
    protected String nicKey;
    protected String type;

    public ManagedObjectReference getConnectedEntity() {
        return connectedEntity;
    }

    public void setConnectedEntity(ManagedObjectReference value) {
        this.connectedEntity = value;
    }

    public String getNicKey() {
        return nicKey;
    }

    public void setNicKey(String value) {
        this.nicKey = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }
}
