/*
 * Holds an IPv6 prefix as a 128-bit address plus the length kept by IpPrefix, with equality and
 * hashing over both.
 */
package com.lanvovel.updater.agent.bgp.entity;

import com.lanvovel.nf2sl.service.util.Int128;

import java.math.BigInteger;

public final class Ip6Prefix extends IpPrefix {

    private final Int128 address;

    public Ip6Prefix(Int128 address, int length) {
        super(length);
        this.address = address;
    }

    public Int128 getAddress() {
        return address;
    }

    @Override
    public String getAddressString() {
        // Hex digits without leading zeros, as Ip4Prefix writes its IPv4-mapped address.
        return new BigInteger(1, address.toByteArray()).toString(16);
    }

    @Override
    public int getAddressLength() {
        return length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means no other IpPrefix subclass,
        // Ip4Prefix included, ever equals an Ip6Prefix.
        if (o == null || getClass() != o.getClass()) return false;

        Ip6Prefix ip6Prefix = (Ip6Prefix) o;

        return length == ip6Prefix.length && address.equals(ip6Prefix.address);
    }

    @Override
    public int hashCode() {
        int result = address.hashCode();
        result = 31 * result + length;
        return result;
    }

    @Override
    public String toString() {
        return address + "/" + length;
    }
}
