package com.lanvovel.nf2sl.service.util;

/**
 * An unsigned 128-bit value, immutable: an IPv6 address or a bound of an IPv6 range. Values are
 * ordered unsigned and printed as IPv6 text.
 */
public final class Int128 implements Comparable<Int128> {

    public static final Int128 ZERO = new Int128(0L, 0L);
    /**
     * All 128 bits set.
     */
    public static final Int128 MAX_INT128 = new Int128(-1L, -1L);

    private final long hi;
    private final long lo;

    public Int128(long hi, long lo) {
        this.hi = hi;
        this.lo = lo;
    }

    /**
     * From 16 bytes, most significant first.
     */
    public Int128(byte[] bytes) {
        if (bytes.length != 16) {
            throw new IllegalArgumentException("16 bytes expected, actual " + bytes.length);
        }
        long h = 0;
        long l = 0;
        for (int i = 0; i < 8; i++) {
            h = (h << 8) | (bytes[i] & 0xFF);
            l = (l << 8) | (bytes[i + 8] & 0xFF);
        }
        this.hi = h;
        this.lo = l;
    }

    public Int128 leftShift(int n) {
        if (n <= 0) {
            return this;
        }
        if (n >= 128) {
            return ZERO;
        }
        if (n >= 64) {
            return new Int128(lo << (n - 64), 0L);
        }
        return new Int128((hi << n) | (lo >>> (64 - n)), lo << n);
    }

    public Int128 and(Int128 other) {
        return new Int128(hi & other.hi, lo & other.lo);
    }

    public Int128 or(Int128 other) {
        return new Int128(hi | other.hi, lo | other.lo);
    }

    /**
     * This value OR the complement of other, e.g. the high end of a network from its netmask.
     */
    public Int128 orNot(Int128 other) {
        return new Int128(hi | ~other.hi, lo | ~other.lo);
    }

    /**
     * This value plus one; the maximum wraps to zero.
     */
    public Int128 increment() {
        return lo == -1L ? new Int128(hi + 1, 0L) : new Int128(hi, lo + 1);
    }

    /**
     * Whether other is this value plus one (never for the maximum).
     */
    public boolean isNextEquals(Int128 other) {
        return !equals(MAX_INT128) && increment().equals(other);
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            bytes[7 - i] = (byte) (hi >>> (8 * i));
            bytes[15 - i] = (byte) (lo >>> (8 * i));
        }
        return bytes;
    }

    @Override
    public int compareTo(Int128 other) {
        int cmp = Long.compareUnsigned(hi, other.hi);
        return cmp != 0 ? cmp : Long.compareUnsigned(lo, other.lo);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Int128 other && hi == other.hi && lo == other.lo;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(hi) * 31 + Long.hashCode(lo);
    }

    /**
     * IPv6 text with lower-case hex groups, the longest run of two or more zero groups written as
     * "::" (e.g. "2001:db8::1", "::ffff:c000:201", "::").
     */
    @Override
    public String toString() {
        int[] groups = new int[8];
        for (int i = 0; i < 4; i++) {
            groups[i] = (int) (hi >>> (48 - 16 * i)) & 0xFFFF;
            groups[i + 4] = (int) (lo >>> (48 - 16 * i)) & 0xFFFF;
        }
        int bestStart = -1;
        int bestLen = 1;
        for (int i = 0; i < 8; ) {
            int j = i;
            while (j < 8 && groups[j] == 0) {
                j++;
            }
            if (j - i > bestLen) {
                bestStart = i;
                bestLen = j - i;
            }
            i = j > i ? j : i + 1;
        }
        StringBuilder sb = new StringBuilder(39);
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                sb.append("::");
                i += bestLen - 1;
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
                sb.append(':');
            }
            sb.append(Integer.toHexString(groups[i]));
        }
        return sb.toString();
    }
}
