/*
 * A mutable bean for one host network interface, implementing INic so it can be handled with the
 * other nic kinds. Its watch-list identity comes from toWLKey, built from the VDS IP, the nic IP
 * and the port key. The VDS IP is not stored. It is read through the port group, so it stays null
 * until setPortGroup is called with the group resolved from portGroupId. The duplicate and
 * synthetic flags belong to INic and are only set from outside this class.
 */
package com.lanvovel.updater.agent.vcenter.entity;

/**
 * Host nic: a vmk on a distributed port group, or a physical nic with its link speed.
 */
public class HostNicInfo implements INic {
    private String id;
    private String device;
    private String ipAddress;
    private String portKey;
    private String portName;
    /**
     * The port group key as read; the port group itself is resolved from it later.
     */
    private String portGroupId;
    /**
     * Null until resolved. getVdsIP, toWLKey and toString all depend on it.
     */
    private VdsPortGroup portGroup;
    private int speedMb;
    private boolean duplex;
    private boolean linkUp;
    /**
     * Never set by this class itself, only through the INic setter.
     */
    private boolean duplicate;
    private boolean synthetic;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    @Override
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String getPortKey() {
        return portKey;
    }

    public void setPortKey(String portKey) {
        this.portKey = portKey;
    }

    @Override
    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getPortGroupId() {
        return portGroupId;
    }

    public void setPortGroupId(String portGroupId) {
        this.portGroupId = portGroupId;
    }

    @Override
    public VdsPortGroup getPortGroup() {
        return portGroup;
    }

    public void setPortGroup(VdsPortGroup portGroup) {
        this.portGroup = portGroup;
    }

    @Override
    public String getVdsIP() {
        // Returns null for an unresolved nic instead of failing, so a key built before resolution
        // carries a null VDS IP.
        return portGroup != null ? portGroup.getVdsIP() : null;
    }

    public int getSpeedMb() {
        return speedMb;
    }

    public void setSpeedMb(int speedMb) {
        this.speedMb = speedMb;
    }

    public boolean isDuplex() {
        return duplex;
    }

    public void setDuplex(boolean duplex) {
        this.duplex = duplex;
    }

    @Override
    public boolean isLinkUp() {
        return linkUp;
    }

    public void setLinkUp(boolean linkUp) {
        this.linkUp = linkUp;
    }

    @Override
    public boolean isDuplicate() {
        return duplicate;
    }

    @Override
    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    @Override
    public boolean isSynthetic() {
        return synthetic;
    }

    @Override
    public void setSynthetic(boolean synthetic) {
        this.synthetic = synthetic;
    }

    @Override
    public WLKey toWLKey() {
        // The id, device, port name, speed and link fields are left out. Two nics that differ only
        // in those fields give the same three values.
        return new WLKey(getVdsIP(), ipAddress, portKey);
    }

    @Override
    public String toString() {
        // Prints vds=null before the port group is set, because it goes through getVdsIP.
        return "HostNic vds=" + getVdsIP() + " device=" + device + " ip=" + ipAddress + " port=" + portKey;
    }
}
