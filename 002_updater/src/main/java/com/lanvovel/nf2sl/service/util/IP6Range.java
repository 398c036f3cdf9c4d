package com.lanvovel.nf2sl.service.util;

import java.util.Objects;

/**
 * An inclusive IPv6 range. The index is the prefix length of a CIDR range, or a rank its owner
 * chose.
 */
public final class IP6Range {

    private final int index;
    private final Int128 low;
    private final Int128 high;

    public IP6Range(int index, Int128 low, Int128 high) {
        this.index = index;
        this.low = low;
        this.high = high;
    }

    public int getIndex() {
        return index;
    }

    public Int128 getLow() {
        return low;
    }

    public Int128 getHigh() {
        return high;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IP6Range r && index == r.index && low.equals(r.low) && high.equals(r.high);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, low, high);
    }

    @Override
    public String toString() {
        return low + "-" + high + "/" + index;
    }
}
