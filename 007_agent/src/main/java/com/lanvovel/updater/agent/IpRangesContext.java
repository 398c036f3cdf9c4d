/*
 * Process-wide static store where the provider agents pool their ranges before post-processing.
 * Agents append through addRanges. disjoint() then replaces both lists with the non-overlapping
 * form from DisjointCloudServiceRanges and joins neighbours that share provider, service and
 * region. The child agents read the result through the getters, and clear() resets both lists to
 * null. mergeSameRanges and mergeSameIpv6Ranges collapse entries with an identical span into one
 * entry with slash-joined regions and services. The mutators are synchronized on the class; the
 * getters are not.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.updater.agent.range.AbstractRange;
import com.lanvovel.updater.agent.range.DisjointCloudServiceRanges;
import com.lanvovel.updater.agent.range.Range4;
import com.lanvovel.updater.agent.range.Range6;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Holds merged and disjoint ranges
 *
 **/
public final class IpRangesContext {

    /**
     * Maximum region length; longer regions are abbreviated with "..." in getRegion.
     */
    static final int MAX_REGION_LENGTH = 32;
    static final int MAX_SERVICE_NAME_LENGTH = 32;
    static final String DEFAULT_REGION = "GLOBAL";

    /**
     * Null until the first addRanges and again after clear().
     */
    private static List<Range4> ranges4;
    private static List<Range6> ranges6;

    public static List<Range4> getRangesIPv4() {
        return ranges4;
    }

    public static List<Range6> getRangesIPv6() {
        return ranges6;
    }

    /**
     * The lists are created on first use; the arguments must not be null, and entries are appended
     * without removing duplicates.
     */
    public static synchronized void addRanges(List<Range4> ranges4, List<Range6> ranges6) {
        if (IpRangesContext.ranges4 == null) {
            IpRangesContext.ranges4 = new ArrayList<>();
        }
        if (IpRangesContext.ranges6 == null) {
            IpRangesContext.ranges6 = new ArrayList<>();
        }

        IpRangesContext.ranges4.addAll(ranges4);
        IpRangesContext.ranges6.addAll(ranges6);
    }


    /**
     * Disjoining runs before merging so that merged pieces no longer overlap. mergeRanges only
     * compares consecutive entries, so it joins adjacent ranges only where the disjoint output
     * places them next to each other.
     */
    public static synchronized void disjoint() {
        DisjointCloudServiceRanges disjointRanges = new DisjointCloudServiceRanges();
        ranges4 = disjointRanges.disjoint4(ranges4);
        ranges6 = disjointRanges.disjoint6(ranges6);
        ranges4 = mergeRanges(ranges4);
        ranges6 = mergeIpv6Ranges(ranges6);
    }

    public static synchronized void clear() {
        ranges4 = null;
        ranges6 = null;
    }

    /**
     * An empty or null region becomes "GLOBAL", and a 40-character region becomes 29 characters
     * plus "...".
     */
    public static String getRegion(AbstractRange<?> r) {
        return StringUtils.isNotEmpty(r.getRegion()) ? StringUtils.abbreviate(r.getRegion(),MAX_REGION_LENGTH) : DEFAULT_REGION;
    }


    /**
     * Merge ranges with same CIDR
     */
    public static List<Range4> mergeSameRanges(List<Range4> ranges, String mainService) {
        // With zero or one entry the same list comes back; otherwise the input list is sorted in
        // place and a new list is returned.
        if (ranges.size() <= 1) {
            return ranges;
        }
        ranges.sort((r1, r2) -> {
            // compare whole range first
            int cmp = Integer.compareUnsigned(r1.getRange().getLow(), r2.getRange().getLow());
            if (cmp != 0) {
                return cmp;
            }
            cmp = Integer.compareUnsigned(r1.getRange().getHigh(), r2.getRange().getHigh());
            if (cmp != 0) {
                return cmp;
            }

            //then compare Service name
            cmp = Strings.CS.compare(r1.getServiceName(), r2.getServiceName());
            if (cmp != 0) {
                return cmp;
            }
            //then compare Region
            return Strings.CS.compare(r1.getRegion(), r2.getRegion());
        });

        List<Range4> res = new ArrayList<>(ranges.size());
        Range4 prev = ranges.get(0);
        for (int i = 1; i < ranges.size(); i++) {
            Range4 r = ranges.get(i);
            // The sort makes equal spans consecutive, so each run is folded into prev. For
            // example, three entries for one /24 with services A, B and C become a single entry
            // with service "A/B/C".
            if (prev.getRange().equals(r.getRange())) {
                prev = merge(prev, r,
                        (region, svc) -> new Range4(r.getProvider(), region, svc, r.getRange()),
                        mainService);
            } else {
                res.add(prev);
                prev = r;
            }
        }
        res.add(prev);
        return res;
    }

    /**
     * Merge ranges with same CIDR
     */
    public static List<Range6> mergeSameIpv6Ranges(List<Range6> ranges, String mainService) {
        if (ranges.size() <= 1) {
            return ranges;
        }

        ranges.sort((r1, r2) -> {
            // compare whole range first
            int cmp = r1.getRange().getLow().compareTo(r2.getRange().getLow());
            if (cmp != 0) {
                return cmp;
            }
            cmp = r1.getRange().getHigh().compareTo(r2.getRange().getHigh());
            if (cmp != 0) {
                return cmp;
            }

            //then compare Service name
            cmp = Strings.CS.compare(r1.getServiceName(), r2.getServiceName());
            if (cmp != 0) {
                return cmp;
            }
            //then compare Region
            return Strings.CS.compare(r1.getRegion(), r2.getRegion());
        });

        List<Range6> res = new ArrayList<>(ranges.size());
        Range6 prev = ranges.get(0);
        for (int i = 1; i < ranges.size(); i++) {
            Range6 r = ranges.get(i);
            if (prev.getRange().equals(r.getRange())) {

                prev = merge(prev, r,
                        (region, svc) -> new Range6(r.getProvider(), region, svc, r.getRange()),
                        mainService);
            } else {
                res.add(prev);
                prev = r;
            }
        }
        res.add(prev);
        return res;
    }

    /**
     * Regions are always joined. If mainService equals one side's service name, the other side's
     * name is kept on its own. For example, with mainService "AMAZON", services "AMAZON" and "S3"
     * give "S3", while "EC2" and "S3" give "EC2/S3".
     */
    private static <R extends AbstractRange<?>> R merge(R prev, R cur,
                                                        BiFunction<String, String, R> rangeConstructor,
                                                        String mainService) {
        // first, merge regions
        String region = concat(prev.getRegion(), cur.getRegion());

        // try to generate single service name on main service presence
        String svc = null;
        if (mainService != null) {
            if (mainService.equals(cur.getServiceName())) {
                svc = prev.getServiceName();
            } else if (mainService.equals(prev.getServiceName())) {
                svc = cur.getServiceName();
            }
        }
        if (svc == null) {
            svc = concat(prev.getServiceName(), cur.getServiceName());
        }

        return rangeConstructor.apply(region,svc);
    }

    /**
     * An empty side passes the other side through unchanged. str2 is appended only if it is not
     * already a whole slash-separated element of str1. For example, "us-east-1/eu-west-1" plus
     * "eu-west-1" stays unchanged, but "us-east-1" plus "us" gives "us-east-1/us", because the
     * match must end at a slash or at the end.
     */
    private static String concat(String str1, String str2) {
        if (StringUtils.isEmpty(str1)) {
            return str2;
        }
        if (StringUtils.isEmpty(str2)) {
            return str1;
        }
        Matcher m = Pattern.compile("(^|/)" + Pattern.quote(str2) + "(/|$)").matcher(str1);
        return m.find() ? str1 : str1 + "/" + str2;
    }

    private static List<Range4> mergeRanges(List<Range4> ranges) {
        int len = ranges.size();
        if (len <= 1) {
            return ranges;
        }
        List<Range4> res = new ArrayList<>(len);
        Range4 prev = ranges.get(0);
        for (int i = 1; i < len; i++) {
            Range4 r = ranges.get(i);
            if (prev.getRange().getHigh() + 1 == r.getRange().getLow() && equalsServices(prev, r)) {
                prev = Range4.build(prev, prev.getRange().getLow(), r.getRange().getHigh());
            } else {
                res.add(prev);
                prev = r;
            }
        }
        res.add(prev);
        return res;
    }

    /**
     * IPv6 counterpart of mergeRanges, with adjacency decided by isNextEquals on the previous high
     * bound.
     */
    private static List<Range6> mergeIpv6Ranges(List<Range6> ranges) {
        int len = ranges.size();
        if (len <= 1) {
            return ranges;
        }
        List<Range6> res = new ArrayList<>(len);
        Range6 prev = ranges.get(0);
        for (int i = 1; i < len; i++) {
            Range6 r = ranges.get(i);
            if (prev.getRange().getHigh().isNextEquals(r.getRange().getLow()) && equalsServices(prev, r)) {
                prev = Range6.build(prev, prev.getRange().getLow(), r.getRange().getHigh());
            } else {
                res.add(prev);
                prev = r;
            }
        }
        res.add(prev);
        return res;
    }

    /**
     * Comparison is case-sensitive, and two null values count as equal.
     */
    private static <R>boolean equalsServices(AbstractRange<R> r1, AbstractRange<R> r2) {
        return Strings.CS.equals(r1.getProvider(), r2.getProvider())
                && Strings.CS.equals(r1.getServiceName(), r2.getServiceName())
                && Strings.CS.equals(r1.getRegion(), r2.getRegion());
    }


}
