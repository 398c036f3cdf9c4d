package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

/**
 * Local subnet — connected network on a router interface.
 */
public final class LocalSubnet extends Subnet {
    /** Local host interface index the subnet is directly reachable on, 0 if unknown */
    private final int ifIndex;

    public LocalSubnet(int ifIndex, InetAddress network, int prefixLength) {
        super(network, prefixLength);
        // 0 means unknown and drops the "@ifIndex" suffix from toString.
        this.ifIndex = ifIndex;
    }

    /** Local host interface index: 0 = unknown, >0 ifIndex */
    public int ifIndex() {
        return ifIndex;
    }

    public InetAddress network() {
        return address();
    }

    public String subnetKey() {
        return key();
    }

    @Override
    public String toString() {
        return InetAddresses.toAddrString(network()) + "/" + prefixLength() + (ifIndex != 0 ? "@" + ifIndex : "");
    }
}
