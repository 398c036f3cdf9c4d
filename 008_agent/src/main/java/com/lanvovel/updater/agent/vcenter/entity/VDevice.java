/*
 * Holds a numeric device id together with a port key and port group key, all final and set once in
 * the constructor.
 */
package com.lanvovel.updater.agent.vcenter.entity;

public class VDevice {

    private final int id;
    private final String portKey;
    private final String portGroupKey;

    public VDevice(int id, String portKey, String portGroupKey) {
        this.id = id;
        this.portKey = portKey;
        this.portGroupKey = portGroupKey;
    }

    public int getId() {
        return id;
    }

    public String getPortKey() {
        return portKey;
    }

    public String getPortGroupKey() {
        return portGroupKey;
    }
}
