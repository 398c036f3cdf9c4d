/*
 * Holds one vCenter's name, uuid, VMs, and maps of port groups, VDSes and hosts by id; the fields
 * are fixed at construction.
 */
package com.lanvovel.updater.agent.vcenter.entity;

import java.util.Collection;
import java.util.Map;

/**
 * Information about VCenter.
 */
public class VCenter implements INamedEntity {
    private final String name;
    private final String uuid;
    private final Collection<VMInfo> virtualMachines;
    private final Map<String, VdsPortGroup> portGroups;
    private final Map<String, VdsInfo> vdsMap;
    private final Map<String, HostInfo> hostMap;

    /**
     * The collections are stored as passed, not copied, so each getter returns the caller's own
     * object and changes made through it are seen by every holder; no argument is checked for
     * null.
     */
    public VCenter(String name, String uuid, Collection<VMInfo> virtualMachines,
                   Map<String, VdsPortGroup> portGroups, Map<String, VdsInfo> vdsMap,
                   Map<String, HostInfo> hostMap) {
        this.name = name;
        this.uuid = uuid;
        this.virtualMachines = virtualMachines;
        this.portGroups = portGroups;
        this.vdsMap = vdsMap;
        this.hostMap = hostMap;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public Collection<VMInfo> getVirtualMachines() {
        return virtualMachines;
    }

    // port group id to port group info
    public Map<String, VdsPortGroup> getPortGroups() {
        return portGroups;
    }

    // vds id to vds info
    public Map<String, VdsInfo> getVdsMap() {
        return vdsMap;
    }

    // host id to host info
    public Map<String, HostInfo> getHostMap() {
        return hostMap;
    }
}
