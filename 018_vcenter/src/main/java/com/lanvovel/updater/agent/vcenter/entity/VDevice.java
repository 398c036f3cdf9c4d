/*
 * Describes one virtual nic device by numeric id, MAC, port key and port group key, which stay
 * fixed, plus a connected flag and a link to its VMNicInfo, both set after construction.
 */
package com.lanvovel.updater.agent.vcenter.entity;

/**
 *
 * Virtual nic device.
 *
 */
public class VDevice {
    private final int id;
    private final String macAddress;
    private final String portKey;
    private final String portGroupKey;
    /**
     * Null until setNicInfo is called; connected likewise defaults to false until set.
     */
    private VMNicInfo nicInfo;
    private boolean connected;

    public VDevice(int id, String macAddress, String portKey, String portGroupKey) {
        this.id = id;
        this.macAddress = macAddress;
        this.portKey = portKey;
        this.portGroupKey = portGroupKey;
    }

    public int getId() {
        return id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getPortKey() {
        return portKey;
    }

    public String getPortGroupKey() {
        return portGroupKey;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public VMNicInfo getNicInfo() {
        return nicInfo;
    }

    public void setNicInfo(VMNicInfo nicInfo) {
        this.nicInfo = nicInfo;
    }
}
