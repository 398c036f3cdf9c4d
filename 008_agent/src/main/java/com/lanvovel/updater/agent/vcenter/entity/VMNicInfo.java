/*
 * Describes one VM network adapter. Its address, address family and device id are fixed at
 * construction. The port group, port key, host IP, vxlan IP and connection flag are filled in
 * later through setters. Identity for equals and hashCode is the address, its family, the port
 * group's vds IP and the port key. Changing the port group or port key after the object is stored
 * in a hash set, or used as a map key, therefore changes its hash.
 */
package com.lanvovel.updater.agent.vcenter.entity;

/**
 * VM network adapter metadata
 */
public class VMNicInfo {

    /**
     * IPV4 or IPV6 address of the VM adapter
     */
    private final String ip;

    /**
     * The constructor rejects null but does not check this value against ip; AddressType.getType
     * can derive it from the address text.
     */
    private final AddressType addressType;

    /**
     * VMware internal device ID
     */
    private final int deviceId;

    /**
     * Port group, associated with this nic
     */
    private VdsPortGroup portGroup;

    /**
     * VMware dvport key
     */
    private String portKey;

    /**
     * ESXi host IP, where this adapter is located
     */
    private String hostIP;

    /**
     * Host IP from user-defined vxlan subnet, associated with this adapter port group
     */
    private String vxlanIP;

    /**
     * Is connected
     */
    private boolean connected;
    

    /**
     * Throws IllegalArgumentException for a null ip or address type. A null portGroup is accepted,
     * and getVdsIP then returns null.
     */
    public VMNicInfo(String ip, AddressType addressType, int deviceId, VdsPortGroup portGroup) {
        if (ip == null) {
            throw new IllegalArgumentException("vmnic IP can't be null");
        }
        if (addressType == null) {
            throw new IllegalArgumentException("vmnic IP type can't be null");
        }

        this.ip = ip;
        this.addressType = addressType;
        this.deviceId = deviceId;
        this.portGroup = portGroup;
    }

    public String getIp() {
        return ip;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public VdsPortGroup getPortGroup() {
        return portGroup;
    }

    public void setPortGroup(VdsPortGroup portGroup) {
        this.portGroup = portGroup;
    }

    public String getPortKey() {
        return portKey;
    }

    public void setPortKey(String portKey) {
        this.portKey = portKey;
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

    /**
     * Read through the port group on every call rather than stored, so it follows each
     * setPortGroup.
     */
    public String getVdsIP() {
        return portGroup != null ? portGroup.getVdsIP() : null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VMNicInfo vmNicInfo = (VMNicInfo) o;

        // Device id, host IP, vxlan IP and the connection flag are left out, so two adapters that
        // differ only in those compare equal.
        if (addressType != vmNicInfo.addressType) return false;
        if (ip != null ? !ip.equals(vmNicInfo.ip) : vmNicInfo.ip != null) return false;
        String myVdsIP = getVdsIP();
        String itsVdsIP = vmNicInfo.getVdsIP();
        if (myVdsIP != null ? !myVdsIP.equals(itsVdsIP) : itsVdsIP != null) return false;
        if (portKey != null ? !portKey.equals(vmNicInfo.portKey) : vmNicInfo.portKey != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four values that equals compares, so equal objects always produce
        // equal hashes.
        int result = ip != null ? ip.hashCode() : 0;
        result = 31 * result + (addressType != null ? addressType.hashCode() : 0);
        String vdsIP = getVdsIP();
        result = 31 * result + (vdsIP != null ? vdsIP.hashCode() : 0);
        result = 31 * result + (portKey != null ? portKey.hashCode() : 0);
        return result;
    }
}
