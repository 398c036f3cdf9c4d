package com.lanvovel.nf2sl.service.util;

import java.util.Objects;

/**
 * An inclusive IPv4 range; the bounds are addresses as int, compared unsigned. The index is the
 * prefix length of a CIDR range, or a rank its owner chose.
 */
public final class IP4Range {

    private final int index;
    private final int low;
    private final int high;

    public IP4Range(int index, int low, int high) {
        this.index = index;
        this.low = low;
        this.high = high;
    }

    public int getIndex() {
        return index;
    }

    public int getLow() {
        return low;
    }

    public int getHigh() {
        return high;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IP4Range r && index == r.index && low == r.low && high == r.high;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, low, high);
    }

    @Override
    public String toString() {
        return InetAddressUtils.ip4ToString(low) + "-" + InetAddressUtils.ip4ToString(high) + "/" + index;
    }
}
