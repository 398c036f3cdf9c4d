/*
 * Holds one interface row of a device together with the IP networks attached to it. Addresses
 * enter through addNetwork, which wraps each usable one in an IpNetwork that points back to this
 * entry, drops IPv4 subnet-edge addresses and appends the rest to a lazily created list;
 * getIpAddress later picks one address from that list. The device id comes either from the longer
 * constructor or from the package-private setter, and is 0 until one of them sets it.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * SNMP IfEntry data holder
 */
public final class IfEntry {
    private long deviceId;
    private final int index;
    private final long mac;
    private final String name;
    private final int type;
    private final boolean physical;
    private final boolean up;
    /**
     * Null until the first accepted addNetwork call, so getNetworks returns null for an interface
     * with no addresses.
     */
    private List<IpNetwork> networks;

    public IfEntry(int index, String name, long mac, int type, boolean physical, boolean up) {
        this.index      = index;
        this.mac        = mac;
        this.name       = name;
        this.type       = type;
        this.physical   = physical;
        this.up         = up;
    }

    public IfEntry(long deviceId, int index, String name, long mac, int type, boolean physical, boolean up) {
        this(index, name, mac, type, physical, up);
        this.deviceId = deviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public int getIndex() {
        return index;
    }

    public long getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isPhysical() {
        return physical;
    }

    public boolean isUp() {
        return up;
    }

    public List<IpNetwork> getNetworks() {
        return networks;
    }

    public void addNetwork(InetAddress addr, int prefixLength) {
        if (!SnmpHelper.isUsableAddress(addr)) {
            return;
        }
        // IpNetwork clamps the prefix, so an IPv4 prefix above 32 arrives here as 0 and the edge
        // check below is skipped.
        IpNetwork n = new IpNetwork(this, addr, prefixLength);
        // Network and broadcast addresses of an IPv4 subnet are skipped
        if (n.getIpAddress() instanceof Inet4Address && (n.getPrefixLength() > 0 && n.getPrefixLength() < 31)) {
            int addressValue = ByteUtils.byteArrayToInt(n.getIpAddress().getAddress());
            if (addressValue == InetAddressUtils.getHighAddress4(addressValue, n.getPrefixLength())) {
                return;
            }
            if (addressValue == InetAddressUtils.getLowAddress4(addressValue, n.getPrefixLength())) {
                return;
            }
        }
        if (networks == null) {
            networks = new ArrayList<>(2);
        }
        networks.add(n);
    }

    /**
     * Get first IP address of the specified family type. If none found - get first IP address of any type.
     *
     * @param expectedClass IP address type class
     * @return {@link InetAddress} if found, null otherwise
     */
    public InetAddress getIpAddress(Class<?> expectedClass) {
        if (CollectionUtils.isEmpty(networks)) {
            return null;
        }
        for (IpNetwork n : networks) {
            // Exact class equality rather than instanceof, so a subclass of expectedClass does not
            // match here.
            if (n.getIpAddress().getClass() == expectedClass) {
                return n.getIpAddress();
            }
        }
        return networks.get(0).getIpAddress();
    }

    @Override
    public String toString() {
        // The MAC prints as 12 zero-padded hex digits, e.g. 0x1a2b3c prints as 0000001a2b3c.
        return String.format("{idx=%d, name=%s, mac=%012x, type=%d, up=%s, nets=%s}", index, name, mac, type, up, networks);
    }
}
