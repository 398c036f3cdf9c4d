/*
 * Holds process-wide agent state in a static instance returned by getInstance: two device URLs,
 * two device lists and a tiers flag. Setters store the reference they are given and getters return
 * it as is, with no copying or checks.
 */
package com.lanvovel.updater.agent.snmp;

import java.util.List;

public final class SnmpContext {
    
    private static final SnmpContext INSTANCE = new SnmpContext();
    private String ipv4DevicesUrl;
    private String ipv6DevicesUrl;
    private List<SnmpDevice> discoveredDevices;
    private List<SnmpDevice> devices;
    /**
     * This flag is volatile, so a write on one thread is seen by later reads on others. It starts
     * true, while the other fields stay null until their setters run.
     */
    private volatile boolean deviceTiersEnabled = true;
    
    public static SnmpContext getInstance() {
        return INSTANCE;
    }
    
    public String getIpv4DevicesUrl() {
        return ipv4DevicesUrl;
    }
    
    public void setIpv4DevicesUrl(String ipv4DevicesUrl) {
        this.ipv4DevicesUrl = ipv4DevicesUrl;
    }
    
    public String getIpv6DevicesUrl() {
        return ipv6DevicesUrl;
    }
    
    public void setIpv6DevicesUrl(String ipv6DevicesUrl) {
        this.ipv6DevicesUrl = ipv6DevicesUrl;
    }
    
    public List<SnmpDevice> getDiscoveredDevices() {
        return discoveredDevices;
    }
    
    public void setDiscoveredDevices(List<SnmpDevice> discoveredDevices) {
        this.discoveredDevices = discoveredDevices;
    }
    
    public List<SnmpDevice> getDevices() {
        return devices;
    }

    public boolean isDeviceTiersEnabled() {
        return deviceTiersEnabled;
    }

    public void setDeviceTiersEnabled(boolean deviceTiersEnabled) {
        this.deviceTiersEnabled = deviceTiersEnabled;
    }
    
    public void setDevices(List<SnmpDevice> devices) {
        this.devices = devices;
    }
    
}
