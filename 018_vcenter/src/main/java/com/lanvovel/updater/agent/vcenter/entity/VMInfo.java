/*
 * A mutable record of one virtual machine read from vCenter. It has a fixed id given at
 * construction, and name, uuid, power state, host address and a nic set that keeps the order in
 * which nics were added.
 */
package com.lanvovel.updater.agent.vcenter.entity;

import com.vmware.vim25.VirtualMachinePowerState;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Virtual machine with its nics, as read from vCenter.
 */
public class VMInfo {
    /**
     * The only final field. Every other field may be null until its setter is called.
     */
    private final String id;
    private String name;
    private String uuid;
    private VirtualMachinePowerState powerState;
    private String hostIP;
    private String vmk0IP;
    /**
     * Handed out live, so callers add and remove nics in place.
     */
    private Set<VMNicInfo> ipNicSet = new LinkedHashSet<>();

    public VMInfo(String id) {
        this.id = id;
    }

    // managed object reference value
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public VirtualMachinePowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(VirtualMachinePowerState powerState) {
        this.powerState = powerState;
    }

    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }

    public String getVmk0IP() {
        return vmk0IP;
    }

    public void setVmk0IP(String vmk0IP) {
        this.vmk0IP = vmk0IP;
    }

    public Set<VMNicInfo> getIpNicSet() {
        return ipNicSet;
    }

    /**
     * Replaces the set itself. Callers still holding the old set no longer see this VM's nics, and
     * a null argument makes getIpNicSet return null.
     */
    public void setIpNicSet(Set<VMNicInfo> ipNicSet) {
        this.ipNicSet = ipNicSet;
    }
}
