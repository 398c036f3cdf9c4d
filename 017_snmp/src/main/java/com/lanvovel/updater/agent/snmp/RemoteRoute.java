/*
 * Describes a remote destination subnet together with the next-hop address it is routed through,
 * reusing Subnet for the network and prefix.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

/**
 * Remote route — router destination of a remote subnet routed through a next hop.
 */
public final class RemoteRoute extends Subnet {
    private final InetAddress nextHop;

    public RemoteRoute(InetAddress network, int prefixLength, InetAddress nextHop) {
        super(network, prefixLength);
        this.nextHop = nextHop;
    }

    public InetAddress network() {
        return address();
    }

    public InetAddress nextHop() {
        return nextHop;
    }

    public String subnetKey() {
        return key();
    }

    @Override
    public String toString() {
        return InetAddresses.toAddrString(network()) + "/" + prefixLength() + " via " +
                InetAddresses.toAddrString(nextHop);
    }
}
