/*
 * Identifies a VM nic by MAC and IP for equality and hashing, built from a VMNicInfo through
 * build. Empty or wildcard IP text is stored as null, so such keys compare equal to keys with no
 * IP at all.
 */
package com.lanvovel.updater.agent.vcenter.entity;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * DFW key entity.
 */
public class DfwKey {
    private final String macAddress;
    private final String ipAddress;

    private DfwKey(String macAddress, String ipAddress) {
        this.macAddress = macAddress;
        if (StringUtils.isNotEmpty(ipAddress)
                && !AddressType.IPV4.getEmptyValue().equals(ipAddress)
                && !AddressType.IPV6.getEmptyValue().equals(ipAddress)) {
            this.ipAddress = ipAddress;
        } else {
            this.ipAddress = null;
        }
    }

    public static DfwKey build(VMNicInfo nic) {
        return new DfwKey(nic.getMacAddress(), nic.getIpAddress());
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DfwKey dfwKey = (DfwKey) o;

        // Either field may be null; Objects.equals treats two nulls as equal, and hashCode uses
        // the same two fields to stay consistent.
        return Objects.equals(macAddress, dfwKey.macAddress)
                && Objects.equals(ipAddress, dfwKey.ipAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(macAddress, ipAddress);
    }

    @Override
    public String toString() {
        return "DfwKey{macAddress='" + macAddress + "', ipAddress='" + ipAddress + "'}";
    }
}
