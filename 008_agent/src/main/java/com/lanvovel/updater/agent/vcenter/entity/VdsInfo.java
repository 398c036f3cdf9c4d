/*
 * Mutable metadata for one virtual distributed switch, keyed by a final id. It holds the switch's
 * IP, name, port group set and an optional IPFIX export config of the vim25 type, plus
 * configVersion from ConfigurableEntity. toString prints the IPFIX collector fields only when a
 * config is present. clone puts a newly built config object into the copy, so the two configs are
 * separate.
 */
package com.lanvovel.updater.agent.vcenter.entity;

import com.vmware.vim25.VMwareIpfixConfig;

import java.util.Set;

/**
 * vVC entity that implements virtual data switch (vDS) metadata
 */
@SuppressWarnings("unused")
public class VdsInfo extends ConfigurableEntity implements INamedEntity, Cloneable {

    /**
     * UUID that is shared with ESXi hosts
     */
    private final String id;

    private String ip;
    
    /**
     * Stored and returned as the same reference, and null until setPortGroups is called.
     */
    private Set<String> portGroups;

    private String name;

    private VMwareIpfixConfig ipfixConfig;

    public VdsInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Set<String> getPortGroups() {
        return portGroups;
    }

    public void setPortGroups(Set<String> portGroups) {
        this.portGroups = portGroups;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VMwareIpfixConfig getIpfixConfig() {
        return ipfixConfig;
    }

    public void setIpfixConfig(VMwareIpfixConfig ipfixConfig) {
        this.ipfixConfig = ipfixConfig;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("VDS {");
        buf.append("id=").append(id).append(", ");
        buf.append("ip=").append(ip).append(", ");
        buf.append("name=").append(name);
        if (ipfixConfig != null) {
            buf.append(", collectorIP=").append(ipfixConfig.getCollectorIpAddress()).append(", ");
            buf.append("collectorPort=").append(ipfixConfig.getCollectorPort()).append(", ");
            buf.append("samplingRate=").append(ipfixConfig.getSamplingRate()).append(", ");
            buf.append("internalFlowsOnly=").append(ipfixConfig.isInternalFlowsOnly());
        } else {
            // Casting null to Object selects the append(Object) overload, which writes the text
            // null; a bare null argument would be ambiguous between overloads.
            buf.append(", ipfixConfig=").append((Object) null);
        }
        // configVersion is inherited from ConfigurableEntity and is printed whether or not IPFIX
        // is configured.
        buf.append(", configVersion=").append(configVersion);
        buf.append('}');
        return buf.toString();
    }

    @Override
    public VdsInfo clone() throws CloneNotSupportedException {
        VdsInfo vdsClone = (VdsInfo) super.clone();
        if (ipfixConfig != null) {
            // Copies seven properties by setter into a new config object, so later edits to the
            // clone's IPFIX settings do not reach the original's config.
            VMwareIpfixConfig ipfixConfigClone = new VMwareIpfixConfig();
            ipfixConfigClone.setInternalFlowsOnly(ipfixConfig.isInternalFlowsOnly());
            ipfixConfigClone.setSamplingRate(ipfixConfig.getSamplingRate());
            ipfixConfigClone.setCollectorIpAddress(ipfixConfig.getCollectorIpAddress());
            ipfixConfigClone.setCollectorPort(ipfixConfig.getCollectorPort());
            ipfixConfigClone.setActiveFlowTimeout(ipfixConfig.getActiveFlowTimeout());
            ipfixConfigClone.setIdleFlowTimeout(ipfixConfig.getIdleFlowTimeout());
            ipfixConfigClone.setDynamicType(ipfixConfig.getDynamicType());
            vdsClone.setIpfixConfig(ipfixConfigClone);
        }
        return vdsClone;
    }
}
