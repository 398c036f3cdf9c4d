/*
 * Immutable value pairing up to four regular communities with an optional extended community and a
 * weight counting the routes that contributed. merge folds two sequences into one by keeping the
 * common leading communities and summing weights. buildCommunities and intersectCommunities decide
 * whose array and extended community survive. compare orders sequences by content, and equality
 * and hashing ignore the weight.
 */
package com.lanvovel.updater.agent.bgp.entity;

import java.util.Arrays;
import java.util.Objects;

public class CommunitiesSequence {
    private final RegularCommunity[] regularCommunities;
    private final ExtCommunity extCommunity;

    // routes count based on communities
    private final int weight;

    public CommunitiesSequence(RegularCommunity[] communities,
                               ExtCommunity extCommunity)
    {
        // A sequence with communities counts as one route; one with a null array counts as zero.
        this(communities, extCommunity, communities != null ? 1 : 0);
    }

    public CommunitiesSequence(RegularCommunity[] communities,
                               ExtCommunity extCommunity,
                               int weight)
    {
        // Enforced only with assertions enabled; a null array is allowed.
        assert communities == null || communities.length <= 4;
        this.regularCommunities = communities;
        this.extCommunity = extCommunity;
        this.weight = weight;
    }

    public RegularCommunity[] getRegularCommunities() {
        return regularCommunities;
    }

    public ExtCommunity getExtCommunity() {
        return extCommunity;
    }

    @Override
    public String toString() {
        return Arrays.toString(regularCommunities) + " " + extCommunity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CommunitiesSequence that = (CommunitiesSequence) o;
        // Weight is left out, so sequences with the same communities but different weights are
        // equal.
        return Arrays.equals(regularCommunities, that.regularCommunities) &&
                Objects.equals(extCommunity, that.extCommunity);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(regularCommunities);
        result = 31 * result + (extCommunity != null ? extCommunity.hashCode() : 0);
        return result;
    }

    @Deprecated
    public static CommunitiesSequence merge(CommunitiesSequence c1, CommunitiesSequence c2) {
        if (c1 == null)
            return c2;
        if (c2 == null)
            return c1;
        // A side with no regular communities is dropped in favour of the other, which only borrows
        // its extended community if it has none; weights are not added here.
        if (c1.regularCommunities == null)
            return buildCommunities(c2, c1);
        if (c2.regularCommunities == null)
            return buildCommunities(c1, c2);

        final int length = Math.min(c1.regularCommunities.length,
                                    c2.regularCommunities.length);
        // If the loop ends without a mismatch, the shorter array is a prefix of the longer. The
        // result keeps the shorter array only if that side already weighs more than 1: [A,B] w1
        // with [A] w1 gives [A,B] w2, while [A] w2 gives [A] w3.
        for (int i = 0; i < length; ++i) {
            if (!c1.regularCommunities[i].equals(c2.regularCommunities[i])) {
                // Example: [A,B] w1 against [C] w2 returns [C], because weight beats length; at
                // equal weight the longer wins, and c1 wins a full tie.
                if (i == 0) {
                    // if mismatch happened at first element
                    // prefer the higher weight, then the longer sequence
                    if (c1.weight > c2.weight)
                        return buildCommunities(c1, c2);
                    if (c1.weight < c2.weight)
                        return buildCommunities(c2, c1);
                    else // if weight is equals
                        return c1.regularCommunities.length >= c2.regularCommunities.length ?
                                buildCommunities(c1, c2) : buildCommunities(c2, c1);
                } else {
                    // Example: [A,B] w1 and [A,C] w2 give [A] w3, taking c2's extended community
                    // if set, else c1's.
                    ExtCommunity ec = null;
                    if (c1.weight >= c2.weight) {
                        ec = c1.extCommunity != null ? c1.extCommunity : c2.extCommunity;
                    } else {
                        ec = c2.extCommunity != null ? c2.extCommunity : c1.extCommunity;
                    }
                    return new CommunitiesSequence(
                            Arrays.copyOf(c1.regularCommunities, i),
                            ec,
                            c1.weight + c2.weight);
                }
            }
        }
        // intersection of regular communities
        return c1.regularCommunities.length >= c2.regularCommunities.length ?
                c2.weight > 1 ? intersectCommunities(c2, c1) : intersectCommunities(c1, c2) :
                c1.weight > 1 ? intersectCommunities(c1, c2) : intersectCommunities(c2, c1);
    }

    private static CommunitiesSequence buildCommunities(CommunitiesSequence c1, CommunitiesSequence c2) {
        // Keeps c1's array and weight without adding c2's weight; c1 itself is returned unless its
        // missing extended community can be filled from c2.
        if (c1.extCommunity == null && c2.extCommunity != null)
            return new CommunitiesSequence(c1.regularCommunities, c2.extCommunity, c1.weight);
        else
            return c1;
    }

    private static CommunitiesSequence intersectCommunities(CommunitiesSequence c1, CommunitiesSequence c2) {
        return new CommunitiesSequence(
                c1.regularCommunities,
                c1.extCommunity != null ? c1.extCommunity : c2.extCommunity,
                c1.weight + c2.weight);
    }

    @Deprecated
    public static int compare(CommunitiesSequence c1, CommunitiesSequence c2) {
        // Orders null first, then by extended community, then by regular communities; weight plays
        // no part.
        if (c1 == c2)
            return 0;
        if (c1 == null)
            return -1;
        if (c2 == null)
            return 1;

        int cmp;
        // A reference check: only the same object skips this block, while distinct but equal
        // extended communities pass through all four field comparisons as ties.
        if (c1.extCommunity != c2.extCommunity)
        {
            if (c1.extCommunity == null)
                return -1;
            if (c2.extCommunity == null)
                return 1;

            // Bytes compare signed, so a type of 0x80 sorts before 0x01; administrator and number
            // are widened from int to long, so they also order signed.
            if ((cmp = Byte.compare(
                    c1.extCommunity.getType(),
                    c2.extCommunity.getType())) != 0)
                return cmp;

            if ((cmp = Byte.compare(
                    c1.extCommunity.getSubtype(),
                    c2.extCommunity.getSubtype())) != 0)
                return cmp;

            if ((cmp = Long.compare(
                    c1.extCommunity.getAdministrator(),
                    c2.extCommunity.getAdministrator())) != 0)
                return cmp;

            if ((cmp = Long.compare(
                    c1.extCommunity.getAssignedNumber(),
                    c2.extCommunity.getAssignedNumber())) != 0)
                return cmp;
        }

        if (c1.regularCommunities != c2.regularCommunities)
        {
            if (c1.regularCommunities == null)
                return -1;
            if (c2.regularCommunities == null)
                return 1;

            // A shorter array sorts first, so [A] precedes [A,B] whatever the content; arrays of
            // equal length then compare element by element on ASN, then on value.
            if ((cmp = Integer.compare(c1.regularCommunities.length,
                                       c2.regularCommunities.length)) != 0)
                return cmp;

            for (int i = 0, length = c1.regularCommunities.length;
                 i < length;
                 ++i)
            {
                if ((cmp = Integer.compare(c1.regularCommunities[i].getAsn(),
                                           c2.regularCommunities[i].getAsn())) != 0)
                    return cmp;

                if ((cmp = Integer.compare(c1.regularCommunities[i].getValue(),
                                           c2.regularCommunities[i].getValue())) != 0)
                    return cmp;
            }
        }

        return 0;
    }
}
