/*
 * Composite lookup key of VDS IP, VM IP and port key; the constructor is package-private, so only
 * code in this package, such as VMNicInfo.toWLKey, creates keys.
 */
package com.lanvovel.updater.agent.vcenter.entity;

/**
 * Lookup key by vdsIP + vmIP + portKey.
 */
public class WLKey {
    private final String vdsIP;
    private final String vmIP;
    private final String portKey;

    WLKey(String vdsIP, String vmIP, String portKey) {
        this.vdsIP = vdsIP;
        this.vmIP = vmIP;
        this.portKey = portKey;
    }

    public String getVdsIP() {
        return vdsIP;
    }

    public String getVmIP() {
        return vmIP;
    }

    public String getPortKey() {
        return portKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WLKey wlKey = (WLKey) o;

        // Any part may be null and two nulls match, so keys for nics without an IP still compare
        // by VDS IP and port key.
        if (vdsIP != null ? !vdsIP.equals(wlKey.vdsIP) : wlKey.vdsIP != null) return false;
        if (vmIP != null ? !vmIP.equals(wlKey.vmIP) : wlKey.vmIP != null) return false;
        return !(portKey != null ? !portKey.equals(wlKey.portKey) : wlKey.portKey != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields with the 31 multiplier, null counting as zero, so equal
        // keys hash equally.
        int result = vdsIP != null ? vdsIP.hashCode() : 0;
        result = 31 * result + (vmIP != null ? vmIP.hashCode() : 0);
        result = 31 * result + (portKey != null ? portKey.hashCode() : 0);
        return result;
    }
}
