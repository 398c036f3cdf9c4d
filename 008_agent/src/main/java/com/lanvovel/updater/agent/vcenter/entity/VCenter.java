package com.lanvovel.updater.agent.vcenter.entity;

import java.util.Collection;
import java.util.Map;

/**
 * Holds one vCenter's inventory. The constructor stores the collections as passed and the getters
 * return those same references, so changes made through them are shared by every holder.
 */
public class VCenter implements INamedEntity {

    /**
     * VCenter server host name or IP
     */
    private final String name;

    /**
     * VCenter server UUID
     */
    private final String uuid;

    /**
     * Full list of VC VM entities
     */
    private final Collection<VMInfo> virtualMachines;

    /**
     * Dvportgroup (port group) entities by port group key
     */
    private final Map<String, VdsPortGroup> portGroups;

    /**
     * Dvs (virtual data switch) entities by vds UUID
     */
    private final Map<String, VdsInfo> vdsMap;


    /**
     * No argument is checked, so any of them may be null.
     */
    public VCenter(String name, String uuid, Collection<VMInfo> virtualMachines,
                   Map<String, VdsPortGroup> portGroups, Map<String, VdsInfo> vdsMap) {
        this.name = name;
        this.uuid = uuid;
        this.virtualMachines = virtualMachines;
        this.portGroups = portGroups;
        this.vdsMap = vdsMap;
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

    public Map<String, VdsPortGroup> getPortGroups() {
        return portGroups;
    }

    public Map<String, VdsInfo> getVdsMap() {
        return vdsMap;
    }
}
