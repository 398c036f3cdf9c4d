/*
 * IPv4 prefix held as a 32-bit int address plus the inherited length, and rendered two ways:
 * getAddressString gives the text BgpUtils builds for the IPv4-mapped IPv6 form, while toString
 * gives dotted IPv4 with the plain length.
 */
package com.lanvovel.updater.agent.bgp.entity;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.bgp.BgpUtils;

public final class Ip4Prefix extends IpPrefix {

    private final int address;

    public Ip4Prefix(int address, int length) {
        super(length);
        this.address = address;
    }

    public int getAddress() {
        return address;
    }

    @Override
    public String getAddressString() {
        return BgpUtils.toIPv4MappedIPv6String(address);
    }

    @Override
    public int getAddressLength() {
        // Prefix length within the IPv4-mapped IPv6 address (96 leading bits)
        return length + BgpUtils.IP4_MAPPED_MIN_MASK;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Ip4Prefix ip4Prefix = (Ip4Prefix) o;

        return address == ip4Prefix.address && length == ip4Prefix.length;
    }

    @Override
    public int hashCode() {
        // Equality and hashing use only address and length.
        int result = address;
        result = 31 * result + length;
        return result;
    }

    @Override
    public String toString() {
        return InetAddressUtils.ip4ToString(address) + "/" + length;
    }
}
