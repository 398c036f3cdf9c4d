/*
 * Represents one VM network card with a normalized MAC and IP, its port group and port placement,
 * and state flags. The constructor canonicalizes the MAC through MacAddress and the IP through
 * Guava InetAddresses, so the same address written differently compares equal. The VDS IP is not
 * stored but read through the port group on each call, so equals, hashCode, toString and toWLKey
 * follow later changes to the group or its VDS. Most placement fields and flags are filled in
 * afterwards through setters.
 */
package com.lanvovel.updater.agent.vcenter.entity;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.entity.MacAddress;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;

/**
 * VM nic entity to explain info about the defined VM network card.
 */
public class VMNicInfo implements INic {
    private final String macAddress;
    private final String ipAddress;
    private final AddressType addressType;
    private final int deviceId;
    /**
     * Mutable through setPortGroup and the only source of the VDS IP this nic reports.
     */
    private VdsPortGroup portGroup;
    private String network;
    private String portKey;
    private String portName;
    private String hostIP;
    private String vxlanIP;
    private boolean connected;
    private boolean linkUp;
    private boolean duplicate;
    private boolean synthetic;

    public VMNicInfo(String mac, String ip, int deviceId, VdsPortGroup portGroup) {
        // A null or empty MAC stays null; otherwise it is rewritten in the form
        // MacAddress.toString produces.
        this.macAddress = StringUtils.isNotEmpty(mac) ? MacAddress.valueOf(mac).toString() : null;
        if (StringUtils.isNotEmpty(ip)) {
            // InetAddresses.forString accepts only literal addresses and throws
            // IllegalArgumentException otherwise, e.g. for a host name, so such input fails
            // construction.
            InetAddress addr = InetAddresses.forString(ip);
            if (addr.isAnyLocalAddress()) {
                this.ipAddress = null;
                this.addressType = AddressType.IPV4;
            } else {
                // toAddrString gives the compact form, e.g. "2001:DB8:0:0:0:0:0:1" becomes
                // "2001:db8::1".
                this.ipAddress = InetAddresses.toAddrString(addr);
                this.addressType = (addr instanceof Inet4Address) ? AddressType.IPV4 : AddressType.IPV6;
            }
        } else {
            this.ipAddress = null;
            // Without an IP the type also defaults to IPV4.
            this.addressType = AddressType.IPV4;
        }
        this.deviceId = deviceId;
        this.portGroup = portGroup;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public String getIpAddress() {
        return ipAddress;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public int getDeviceId() {
        return deviceId;
    }

    @Override
    public VdsPortGroup getPortGroup() {
        return portGroup;
    }

    public void setPortGroup(VdsPortGroup portGroup) {
        this.portGroup = portGroup;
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

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }

    public String getVxlanIP() {
        return vxlanIP;
    }

    public void setVxlanIP(String vxlanIP) {
        this.vxlanIP = vxlanIP;
    }

    @Override
    public String getVdsIP() {
        // Null when the nic has no port group or the group has no VDS; see VdsPortGroup.getVdsIP.
        return portGroup != null ? portGroup.getVdsIP() : null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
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
    public String toString() {
        return "VMNic vds=" + getVdsIP() + " mac=" + macAddress + " ip=" + ipAddress + " port=" + portKey;
    }

    @Override
    public WLKey toWLKey() {
        // Built from VDS IP, normalized IP and port key, so two nics sharing those three values
        // give equal keys even if their MACs differ.
        return new WLKey(getVdsIP(), ipAddress, portKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VMNicInfo vmNicInfo = (VMNicInfo) o;

        // Compares address type, IP, MAC, VDS IP and port key; deviceId, network, port name, host
        // and VXLAN IPs and all flags are ignored. Since the VDS IP is read through the port
        // group, the group and its VDS IP must not change while the nic is a hash key or set
        // member.
        if (addressType != vmNicInfo.addressType) return false;
        if (ipAddress != null ? !ipAddress.equals(vmNicInfo.ipAddress) : vmNicInfo.ipAddress != null) return false;
        if (macAddress != null ? !macAddress.equals(vmNicInfo.macAddress) : vmNicInfo.macAddress != null) return false;

        String myVdsIP = getVdsIP();
        String itsVdsIP = vmNicInfo.getVdsIP();
        if (myVdsIP != null ? !myVdsIP.equals(itsVdsIP) : itsVdsIP != null) return false;

        return !(portKey != null ? !portKey.equals(vmNicInfo.portKey) : vmNicInfo.portKey != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, with null counting as zero, so equal
        // nics hash equally.
        int result = ipAddress != null ? ipAddress.hashCode() : 0;
        result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
        result = 31 * result + (addressType != null ? addressType.hashCode() : 0);
        String vdsIP = getVdsIP();
        result = 31 * result + (vdsIP != null ? vdsIP.hashCode() : 0);
        result = 31 * result + (portKey != null ? portKey.hashCode() : 0);
        return result;
    }
}
