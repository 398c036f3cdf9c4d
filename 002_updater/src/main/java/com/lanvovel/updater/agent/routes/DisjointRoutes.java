package com.lanvovel.updater.agent.routes;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.Int128;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Turns overlapping routes into non-overlapping ones. Every address keeps the route that
 * compareRoutes orders last among the routes holding it (the better rank: with the rank as prefix
 * length, the most specific route wins). A route is cut into pieces around the better routes inside
 * it; buildRoute4/buildRoute6 make the pieces. The result is ordered by address.
 *
 * @param <R>  the common route type compareRoutes compares
 * @param <R4> IPv4 routes, whose getRange() is an IP4Range
 * @param <R6> IPv6 routes, whose getRange() is an IP6Range
 */
public abstract class DisjointRoutes<R extends IRoute<?>, R4 extends R, R6 extends R> {

    private static final BigInteger ONE = BigInteger.ONE;

    protected abstract R4 buildRoute4(R4 route, int low, int high);

    protected abstract R6 buildRoute6(R6 route, Int128 low, Int128 high);

    protected abstract int compareRoutes(R r1, R r2);

    public List<R4> disjoint4(Collection<R4> routes) {
        return disjoint(routes, r -> {
            IP4Range range = (IP4Range) r.getRange();
            return new BigInteger[] {unsigned(range.getLow()), unsigned(range.getHigh())};
        }, (r, low, high) -> buildRoute4(r, low.intValue(), high.intValue()));
    }

    public List<R6> disjoint6(Collection<R6> routes) {
        return disjoint(routes, r -> {
            IP6Range range = (IP6Range) r.getRange();
            return new BigInteger[] {unsigned(range.getLow()), unsigned(range.getHigh())};
        }, (r, low, high) -> buildRoute6(r, toInt128(low), toInt128(high)));
    }

    private interface Builder<T> {
        T build(T route, BigInteger low, BigInteger high);
    }

    private record Bounded<T>(T route, BigInteger low, BigInteger end) {
    }

    /**
     * Sweeps the start and end points in address order, keeping the routes that hold the current
     * point in a queue whose head is the best one (only overlapping routes are compared); each
     * stretch gets the head. A route that comes
     * out whole is returned as it is.
     */
    private <T extends R> List<T> disjoint(Collection<T> routes, Function<T, BigInteger[]> bounds, Builder<T> builder) {
        List<Bounded<T>> items = new ArrayList<>(routes.size());
        TreeSet<BigInteger> points = new TreeSet<>();
        for (T r : routes) {
            BigInteger[] b = bounds.apply(r);
            Bounded<T> item = new Bounded<>(r, b[0], b[1].add(ONE));
            items.add(item);
            points.add(item.low());
            points.add(item.end());
        }
        items.sort(Comparator.comparing(Bounded::low));
        PriorityQueue<Bounded<T>> active = new PriorityQueue<>((a, b) -> compareRoutes(b.route(), a.route()));
        PriorityQueue<Bounded<T>> byEnd = new PriorityQueue<>(Comparator.comparing(Bounded::end));
        List<T> result = new ArrayList<>();
        Bounded<T> current = null;
        BigInteger start = null;
        int next = 0;
        for (BigInteger p : points) {
            while (!byEnd.isEmpty() && byEnd.peek().end().compareTo(p) <= 0) {
                active.remove(byEnd.poll());
            }
            while (next < items.size() && items.get(next).low().equals(p)) {
                byEnd.add(items.get(next));
                active.add(items.get(next++));
            }
            Bounded<T> best = active.peek();
            if (best != current) {
                if (current != null) {
                    result.add(piece(current, start, p, builder));
                }
                current = best;
                start = p;
            }
        }
        return result;
    }

    private static <T> T piece(Bounded<T> item, BigInteger low, BigInteger end, Builder<T> builder) {
        if (low.equals(item.low()) && end.equals(item.end())) {
            return item.route();
        }
        return builder.build(item.route(), low, end.subtract(ONE));
    }

    private static BigInteger unsigned(int value) {
        return BigInteger.valueOf(Integer.toUnsignedLong(value));
    }

    private static BigInteger unsigned(Int128 value) {
        return new BigInteger(1, value.toByteArray());
    }

    private static Int128 toInt128(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] bytes = new byte[16];
        int n = Math.min(raw.length, 16);
        System.arraycopy(raw, raw.length - n, bytes, 16 - n, n);
        return new Int128(bytes);
    }
}
