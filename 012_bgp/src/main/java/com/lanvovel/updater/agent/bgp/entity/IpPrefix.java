/*
 * Base for prefixes: stores the immutable prefix length, while subclasses supply the address text
 * and its bit length.
 */
package com.lanvovel.updater.agent.bgp.entity;

public abstract class IpPrefix {

    protected final int length;

    protected IpPrefix(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public abstract String getAddressString();
    public abstract int getAddressLength();
}
