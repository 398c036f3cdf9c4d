/*
 * Describes a distributed switch keyed by its managed object reference, with mutable IP, name,
 * port group ids and IPFIX settings, plus a numeric config version inherited from
 * ConfigurableEntity. The id is the reference's value, read on each call. clone gives a copy whose
 * IPFIX settings are a separate object, so editing the copy's settings leaves the original
 * untouched, while moRef and the port group set stay shared between both.
 */
package com.lanvovel.updater.agent.vcenter.entity;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VMwareIpfixConfig;

import java.util.Set;

/**
 * VDS managed object reference together with its ip, name, port group ids
 * and IPFIX configuration.
 */
public class VdsInfo extends ConfigurableEntity implements INamedEntity, Cloneable {
    private final ManagedObjectReference moRef;
    private String ip;
    private Set<String> portGroups; // portgroup ids
    private String name;
    private VMwareIpfixConfig ipfixConfig;

    public VdsInfo(ManagedObjectReference moRef) {
        this.moRef = moRef;
    }

    /**
     * A VdsInfo built with a null moRef throws NullPointerException here.
     */
    public String getId() {
        return moRef.getValue();
    }

    public ManagedObjectReference getMoRef() {
        return moRef;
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
        // With no IPFIX settings this reads like "VDS {id=..., ip=..., name=..., ipfixConfig=null,
        // configVersion=...}"; otherwise the four collector and sampling values replace
        // ipfixConfig=null.
        StringBuilder buf = new StringBuilder("VDS {id=").append(getId()).append(", ip=").append(ip).append(", name=").append(name);
        if (ipfixConfig != null) {
            buf.append(", collectorIP=").append(ipfixConfig.getCollectorIpAddress()).append(", collectorPort=").append(ipfixConfig.getCollectorPort());
            buf.append(", samplingRate=").append(ipfixConfig.getSamplingRate()).append(", internalFlowsOnly=").append(ipfixConfig.isInternalFlowsOnly());
        } else {
            buf.append(", ipfixConfig=null");
        }
        buf.append(", configVersion=").append(configVersion);
        return buf.append('}').toString();
    }

    @Override
    public VdsInfo clone() throws CloneNotSupportedException {
        // Object.clone copies every field by reference, including moRef, portGroups and
        // configVersion; only the IPFIX settings are replaced below.
        VdsInfo vdsClone = (VdsInfo) super.clone();
        if (ipfixConfig != null) {
            // clone ipfix config if exists
            VMwareIpfixConfig ipfixConfigClone = new VMwareIpfixConfig();
            ipfixConfigClone.setInternalFlowsOnly(ipfixConfig.isInternalFlowsOnly());
            ipfixConfigClone.setSamplingRate(ipfixConfig.getSamplingRate());
            ipfixConfigClone.setCollectorIpAddress(ipfixConfig.getCollectorIpAddress());
            ipfixConfigClone.setCollectorPort(ipfixConfig.getCollectorPort());
            ipfixConfigClone.setActiveFlowTimeout(ipfixConfig.getActiveFlowTimeout());
            ipfixConfigClone.setIdleFlowTimeout(ipfixConfig.getIdleFlowTimeout());
            ipfixConfigClone.setObservationDomainId(ipfixConfig.getObservationDomainId());
            vdsClone.setIpfixConfig(ipfixConfigClone);
        }
        return vdsClone;
    }
}
