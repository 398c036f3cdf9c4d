/*
 * Ties an address and prefix length to the IfEntry it was read from, on top of Subnet. The prefix
 * is normalised before the Subnet is built, and isValid gates sameSubnet so that only proper
 * subnets take part in matching.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Specific IP network {@link Subnet} associated with {@link IfEntry}
 */
public class IpNetwork extends Subnet {
    private final IfEntry ifEntry;

    public IpNetwork(IfEntry ifEntry, InetAddress ipAddress, int prefixLength) {
        // The prefix has to be normalised inside the super call because it is handed to Subnet
        // there.
        super(ipAddress, usablePrefix(ipAddress, prefixLength));

        assert ifEntry != null;
        assert ipAddress != null;

        this.ifEntry = ifEntry;
    }

    private static int usablePrefix(InetAddress ipAddress, int prefixLength) {
        // Negative or too long lengths become 0: IPv4 /40 gives 0, -1 gives 0, IPv6 /64 stays 64.
        if (prefixLength <= 0) {
            return 0;
        }
        int max = ipAddress instanceof Inet4Address ? 32 : 128;

        return prefixLength <= max ? prefixLength : 0;
    }

    public IfEntry getIfEntry() {
        return ifEntry;
    }

    public InetAddress getIpAddress() {
        return address();
    }

    public int getPrefixLength() {
        return prefixLength();
    }

    public String getSubnetKey() {
        return key();
    }

    public boolean isValid() {
        // Excludes /0 and full-length host prefixes, so an IPv4 /32 is invalid and sameSubnet
        // returns false for it without calling InetAddressUtils.
        return prefixLength() > 0 && prefixLength() < getMaxPrefixLength();
    }

    public int getMaxPrefixLength() {
        return getIpAddress() instanceof Inet4Address ? 32 : 128;
    }

    public boolean sameSubnet(byte[] addr) {
        return isValid() &&
                InetAddressUtils.sameSubnet(addr, getIpAddress().getAddress(), prefixLength());
    }

    @Override
    public String toString() {
        return InetAddresses.toAddrString(getIpAddress()) + "/" + prefixLength();
    }
}
