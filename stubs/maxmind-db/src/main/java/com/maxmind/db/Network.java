/*
 * Part of the project's own small replacement for the MaxMind DB reader (see Reader), not the
 * published library: the network value that geoip2's Traits record holds.
 */
package com.maxmind.db;

import java.net.InetAddress;

public final class Network {
    private final InetAddress ipAddress;
    private final int prefixLength;

    public Network(InetAddress ipAddress, int prefixLength) {
        this.ipAddress = ipAddress;
        this.prefixLength = prefixLength;
    }

    @Override
    public String toString() {
        return ipAddress.getHostAddress() + "/" + prefixLength;
    }
}
