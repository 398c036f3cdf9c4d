package com.lanvovel.updater.agent.bgp.entity;

import com.lanvovel.nf2sl.service.util.Int128;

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
        // The same text as the next-hop column, which is an Int128 too.
        return address.toString();
    }

    @Override
    public int getAddressLength() {
        return length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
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
