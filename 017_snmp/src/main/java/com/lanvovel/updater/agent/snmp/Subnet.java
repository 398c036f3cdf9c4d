package com.lanvovel.updater.agent.snmp;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.net.InetAddress;

/**
 * Logical subnet, either IPv4 or IPv6
 */
public abstract class Subnet {

    private final InetAddress address;
    private final int prefixLength;
    /**
     * This is computed lazily and cached. It stays null while the prefix length is 0.
     */
    private String key;

    private final byte[] bytes;

    protected Subnet(InetAddress address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
        this.bytes = address != null ? address.getAddress() : null;
    }

    protected final InetAddress address() {
        return address;
    }

    public final int prefixLength() {
        return prefixLength;
    }

    public final String key() {
        // With a zero prefix there is no key, so toString returns null.
        if (key == null && prefixLength > 0) {
            key = SnmpHelper.subnetKey(bytes, prefixLength);
        }
        return key;
    }

    /** Address membership test. A zero prefix length never matches. */
    public final boolean contains(InetAddress candidate) {
        return candidate != null && containsBytes(candidate.getAddress());
    }

    /** Address membership test against raw bytes. A zero prefix length never matches. */
    public final boolean containsBytes(byte[] candidate) {
        // Prefix 0 never matches, even though a /0 network would cover every address.
        return prefixLength > 0 && InetAddressUtils.sameSubnet(candidate, bytes, prefixLength);
    }

    /** Address-only membership test; the other prefix is ignored. Unaddressed subnets are never matched. */
    public final boolean containsAddressOf(Subnet other) {
        return other != null && other.bytes != null && containsBytes(other.bytes);
    }

    @Override
    public String toString() {
        return key();
    }
}
