/*
 * Immutable value holding up to four AS numbers, plus a flag marking a sequence that merge cut
 * short.
 */
package com.lanvovel.updater.agent.bgp.entity;

import java.util.Arrays;

public class AsSequence {
    public static final AsSequence EMPTY = new AsSequence(new long[0], false);

    private final long[] numbers;
    private final boolean truncated;

    public AsSequence(long[] numbers, boolean truncated) {
        // Checked only when assertions are enabled.
        assert numbers.length <= 4;
        this.numbers = numbers;
        this.truncated = truncated;
    }

    public static AsSequence create(long... numbers) {
        return new AsSequence(numbers, false);
    }

    public long[] getNumbers() {
        return numbers;
    }

    public boolean isTruncated() {
        return truncated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AsSequence that = (AsSequence) o;
        // Equality and hash use only the numbers, so a truncated [1,2] equals an untruncated
        // [1,2].
        return Arrays.equals(numbers, that.numbers);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(numbers);
    }

    @Override
    public String toString() {
        return Arrays.toString(numbers);
    }

    @Deprecated
    public static AsSequence merge(AsSequence s1, AsSequence s2) {
        final int length;
        // Example: [1,2,3] and [1,2,4] first differ at index 2, giving a truncated [1,2]; [5] and
        // [6,7] differ at index 0, giving [6,7], with ties going to s1.
        if ((length = Math.min(s1.numbers.length, s2.numbers.length)) > 0) {
            for (int i = 0; i < length; ++i) {
                if (s1.numbers[i] != s2.numbers[i]) {
                    // if mismatch happened at first element
                    // return the longer sequence
                    if (i == 0)
                        return s1.numbers.length >= s2.numbers.length ? s1 : s2;
                    else
                        return new AsSequence(Arrays.copyOf(s1.numbers, i),true);
                }
            }
        }
        // one sequence is a prefix of the other
        if (s1.numbers.length >= s2.numbers.length) {
            // When one is a prefix of the other, the shorter is kept only if it is already
            // truncated, so an untruncated [1,2] and [1,2,3] give [1,2,3].
            return s2.truncated ? s2 : s1;
        } else {
            return s1.truncated ? s1 : s2;
        }
    }
}
