/*
 * Describes a VDS port group by id, name, VXLAN flag and an optional IPFIX flag, links it to its
 * owning VdsInfo, and inherits a config version; the VDS IP is derived from the linked switch on
 * each call.
 */
package com.lanvovel.updater.agent.vcenter.entity;

/**
 *  VDS port group.
 */
public class VdsPortGroup extends ConfigurableEntity implements INamedEntity {
    private String id;
    private String name;
    private boolean vxlan;
    /**
     * Boxed, so it may be null besides true and false; callers must handle null before unboxing.
     */
    private Boolean ipfixEnabled;
    private VdsInfo vds;

    public VdsPortGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVxlan() {
        return vxlan;
    }

    public void setVxlan(boolean vxlan) {
        this.vxlan = vxlan;
    }

    public Boolean isIpfixEnabled() {
        return ipfixEnabled;
    }

    public void setIpfixEnabled(Boolean ipfixEnabled) {
        this.ipfixEnabled = ipfixEnabled;
    }

    public VdsInfo getVds() {
        return vds;
    }

    public void setVds(VdsInfo vds) {
        this.vds = vds;
    }

    public String getVdsIP() {
        // Null when no VDS is linked or the linked VDS has no IP.
        return vds != null ? vds.getIp() : null;
    }
}
