/*
 * Holds BGP routes reported per peer and turns changes in them into SET and UNSET data-set
 * operations. addRoute and removeRoute update concurrent maps keyed by peer, prefix and next hop,
 * and they file IPv4-mapped IPv6 prefixes under IPv4. getDump4 and getDump6 flatten these maps
 * into sorted, de-duplicated lists that are kept as pending snapshots. getDumpDiff merges the
 * pending snapshots against the last committed ones and emits UNSETs before SETs, with increasing
 * ids; saveDump then commits the pending snapshots, or dropDump discards them. A latch counts the
 * clients whose initial dump is done: awaitDump waits on it, with a timeout measured from the last
 * init message, and close releases it.
 */
package com.lanvovel.updater.agent.bgp;

import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.WLOperation;
import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.bgp.entity.BgpRoute;
import com.lanvovel.updater.agent.bgp.entity.Ip4Prefix;
import com.lanvovel.updater.agent.bgp.entity.Ip6Prefix;
import com.lanvovel.updater.agent.bgp.entity.IpPrefix;
import com.lanvovel.updater.agent.bgp.entity.PeerKey;
import com.lanvovel.updater.agent.bgp.entity.RouteData;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv4Prefix;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv6Prefix;

@SuppressWarnings("WeakerAccess")
public class BgpInfo implements AutoCloseable {

    private static final Log log = LogFactory.getLog(BgpInfo.class);

    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    /**
     * Cap on the operations one diff may produce; past it getRoutesDiff throws
     * OperationsLimitExceeded and getDumpDiff returns null.
     */
    private static final int MAX_OPERATIONS = 100_000;

    /**
     * Routes per peer, then per IPv4 prefix, then per next hop; concurrent maps at every level let
     * getDump iterate while entries change without a ConcurrentModificationException.
     */
    private final Map<PeerKey, Map<Ip4Prefix, Map<Int128, RouteData>>> peerRoutes4;
    /**
     * Same layout as peerRoutes4, for IPv6 prefixes that are not IPv4-mapped.
     */
    private final Map<PeerKey, Map<Ip6Prefix, Map<Int128, RouteData>>> peerRoutes6;
    /**
     * Last committed snapshots, in getDump order; getDumpDiff compares newly built dumps against
     * these.
     */
    private volatile List<BgpRoute<Ip4Prefix>> routes4Dump;
    private volatile List<BgpRoute<Ip6Prefix>> routes6Dump;
    /**
     * Snapshots from the latest getDump4/getDump6, held until saveDump promotes them or dropDump
     * clears them.
     */
    private volatile List<BgpRoute<Ip4Prefix>> tmpRoutes4Dump;
    private volatile List<BgpRoute<Ip6Prefix>> tmpRoutes6Dump;
    /**
     * Next id handed out by sortOperations; it keeps rising across diffs, so ids are not reused
     * within one instance.
     */
    private long operationID = 1L;
    /**
     * Size of the last non-empty diff, used to presize the next operations list at double that
     * size (500 gives capacity 1000).
     */
    private int lastOperationsSize = 32;

    /**
     * Starts at the client count; each dumpDone lowers it, and awaitDump returns once it reaches
     * zero.
     */
    private final CountDownLatch clientDumpSignal;
    /**
     * System.nanoTime of the latest init message, or null until the first one arrives.
     */
    private final AtomicReference<Long> lastInitMessageTimestamp = new AtomicReference<>();

    public BgpInfo(final int clientsCnt) {
        peerRoutes4 = new ConcurrentHashMap<>();
        peerRoutes6 = new ConcurrentHashMap<>();
        clientDumpSignal = new CountDownLatch(clientsCnt);
    }

    public void onInitMessage(final InetAddress addr) {
        lastInitMessageTimestamp.set(System.nanoTime());

        if (log.isDebugEnabled()) {
            log.debug(addr + " init message");
        }
    }

    public void dumpDone() {
        // A call after the count has reached zero only logs, since countDown on a zero latch has
        // no effect.
        if (clientDumpSignal.getCount() <= 0) {
            log.warn("All clients are already got dump");
        }
        clientDumpSignal.countDown();
    }

    /**
     * Waits for every client's dumpDone, with the timeout measured from the last init message
     * rather than from this call. With timeoutSec 60 and the last init 20 s ago it waits 40 s; if
     * that expires and no newer init has come, the next round sees 60 s elapsed and stops. With no
     * init message at all, each round waits the full timeoutSec. Interruption is rethrown as
     * AgentInterruptedException.
     */
    public void awaitDump(long timeoutSec) {
        try {
            while (clientDumpSignal.getCount() > 0) {
                long timeout = timeoutSec;
                if (lastInitMessageTimestamp.get() != null) {
                    long initSec = (System.nanoTime() - lastInitMessageTimestamp.get()) / NANOS_PER_SECOND;
                    log.info("Last init message has been received " + initSec + " seconds ago");
                    if (initSec >= timeoutSec) {
                        log.warn("Dumps timeout exceeded: " + initSec);
                        break;
                    }
                    timeout = timeoutSec - initSec;
                }
                if (clientDumpSignal.await(timeout, TimeUnit.SECONDS)) {
                    log.debug("All dumps complete");
                    return;
                } else {
                    log.warn("Dumps timeout exceeded: " + timeout);
                }
            }
            // The loop can also exit because the count reached zero between rounds, so the count
            // is checked again here.
            if (clientDumpSignal.getCount() > 0) {
                log.warn("Dumps incomplete");
            }
        } catch (InterruptedException e) {
            log.warn(e.getMessage());
            throw new AgentInterruptedException("Adj-RIB-In dump interrupted");
        }
    }

    /**
     * Null arguments are ignored without logging; any parse or insert failure, including an Error,
     * is logged and dropped rather than propagated.
     */
    public void addRoute(final PeerKey peerKey, final Ipv4Prefix prefix, final Int128 nextHop,
        final RouteData routeData) {

        if (peerKey == null || prefix == null || nextHop == null || routeData == null) {
            return;
        }

        try {
            @SuppressWarnings("UnnecessaryLocalVariable")
            Ip4Prefix p = BgpUtils.parsePrefix(prefix);
            addIp4Route(peerKey, p, nextHop, routeData);
        } catch (Throwable e) {
            log.warn("route4 add failed: " + e);
        }
    }

    public void addRoute(final PeerKey peerKey, final Ipv6Prefix prefix, final Int128 nextHop,
        final RouteData routeData) {

        if (peerKey == null || prefix == null || nextHop == null || routeData == null) {
            return;
        }

        try {
            @SuppressWarnings("UnnecessaryLocalVariable")
            Ip6Prefix p = BgpUtils.parsePrefix(prefix);

            // IPv4-mapped IPv6 prefixes go into peerRoutes4, so the same route arriving in either
            // family lands in one map.
            if (BgpUtils.isIpv4MappedIpv6Prefix(p)) {
                addIp4Route(peerKey, BgpUtils.ipv6PrefixToIp4Prefix(p), nextHop, routeData);
            } else {
                addIp6Route(peerKey, p, nextHop, routeData);
            }
        } catch (Throwable e) {
            log.warn("route6 add failed: " + e);
        }
    }

    /**
     * computeIfAbsent creates the peer and prefix levels on first use; a later route with the same
     * next hop replaces the earlier RouteData.
     */
    private void addIp4Route(final PeerKey peerKey, final Ip4Prefix prefix, final Int128 nextHop, final RouteData routeData) {
        Map<Ip4Prefix, Map<Int128, RouteData>> prefixes = peerRoutes4.computeIfAbsent(peerKey, k -> new ConcurrentHashMap<>());
        Map<Int128, RouteData> routes = prefixes.computeIfAbsent(prefix, k -> new ConcurrentHashMap<>());
        routes.put(nextHop, routeData);
    }

    private void addIp6Route(final PeerKey peerKey, final Ip6Prefix prefix, final Int128 nextHop, final RouteData routeData) {

        Map<Ip6Prefix, Map<Int128, RouteData>> prefixes = peerRoutes6.computeIfAbsent(peerKey, k -> new ConcurrentHashMap<>());
        Map<Int128, RouteData> routes = prefixes.computeIfAbsent(prefix, k -> new ConcurrentHashMap<>());
        routes.put(nextHop, routeData);
    }

    public void removeRoute(final PeerKey peerKey, final Ipv4Prefix prefix, final Long routeDist, final Int128 nextHop) {

        if (peerKey == null || prefix == null) {
            return;
        }
        if (log.isTraceEnabled()) {
            log.trace("Removing " + prefix + " " + peerKey + " " + routeDist + " " + nextHop);
        }
        try {
            @SuppressWarnings("UnnecessaryLocalVariable")
            Ip4Prefix p = BgpUtils.parsePrefix(prefix);
            removeRoute(peerRoutes4.get(peerKey), peerKey, p, routeDist, nextHop);
        } catch (Exception e) {
            log.warn("route4 remove failed: " + prefix + " " + e);
        }
    }

    public void removeRoute(final PeerKey peerKey, final Ipv6Prefix prefix, final Long routeDist, final Int128 nextHop) {

        if (peerKey == null || prefix == null) {
            return;
        }
        if (log.isTraceEnabled()) {
            log.trace("Removing " + prefix + " " + peerKey + " " + routeDist + " " + nextHop);
        }
        try {
            @SuppressWarnings("UnnecessaryLocalVariable")
            Ip6Prefix p = BgpUtils.parsePrefix(prefix);

            // Mirrors addRoute so that an IPv4-mapped prefix is removed from the IPv4 map where it
            // was stored.
            if (BgpUtils.isIpv4MappedIpv6Prefix(p)) {
                Ip4Prefix p4 = BgpUtils.ipv6PrefixToIp4Prefix(p);
                removeRoute(peerRoutes4.get(peerKey), peerKey, p4, routeDist, nextHop);
            } else {
                removeRoute(peerRoutes6.get(peerKey), peerKey, p, routeDist, nextHop);
            }
        } catch (Exception e) {
            log.warn("route6 remove failed: " + prefix + " " + e);
        }
    }

    /**
     * Three modes. With no next hop and no routeDist, the whole prefix is removed. With no next
     * hop but a routeDist, only entries whose peer distinguisher matches are removed. With a next
     * hop, only that entry is removed. A prefix left with no routes is dropped, but an empty peer
     * map is kept.
     */
    private <P extends IpPrefix> void removeRoute(
        final Map<P, Map<Int128, RouteData>> prefixes, final PeerKey peerKey,
        final P p, final Long routeDist, final Int128 nextHop) {

        if (prefixes == null) {
            if (log.isDebugEnabled()) {
                log.debug("Remove route, peer not found: " + peerKey + " " + p + " " + nextHop);
            }
            return;
        }

        if (nextHop == null) {
            if (routeDist == null) {
                Map<Int128, RouteData> routes = prefixes.remove(p);
                if (log.isDebugEnabled()) {
                    log.debug("Remove route: " + peerKey + " " + p + " " + (routes != null ? routes.size() : -1));
                }
            } else {
                Map<Int128, RouteData> routes = prefixes.get(p);
                if (routes != null) {
                    routes.entrySet().removeIf(e -> e.getValue().getPeerDistinguisher() == routeDist);
                    if (routes.isEmpty()) {
                        prefixes.remove(p);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Remove route: " + peerKey + " " + p + " " + routeDist);
                    }
                } else if (log.isDebugEnabled()) {
                    log.debug("Routes map not found: " + peerKey + " " + p + " " + routeDist);
                }
            }
        } else {
            Map<Int128, RouteData> routes = prefixes.get(p);
            if (routes != null) {
                routes.remove(nextHop);
                if (routes.isEmpty()) {
                    prefixes.remove(p);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Remove route " + peerKey + " " + p + " " + nextHop);
                }
            } else if (log.isDebugEnabled()) {
                log.debug("Remove route, prefix not found: " + peerKey + " " + p + " " + nextHop);
            }
        }
    }

    /**
     * Drops the peer from both families and returns how many prefixes it held, not how many
     * next-hop routes; an unknown peer gives 0.
     */
    public int removePeer(final PeerKey peerKey) {
        final Map<Ip4Prefix, Map<Int128, RouteData>> p4 = peerRoutes4.remove(peerKey);
        final Map<Ip6Prefix, Map<Int128, RouteData>> p6 = peerRoutes6.remove(peerKey);
        log.info("Peer removed: " + peerKey);
        return (p4 != null ? p4.size() : 0) + (p6 != null ? p6.size() : 0);
    }

    /**
     * Removes every peer whose device IP matches, in both families; failures are logged, not
     * thrown.
     */
    public void removeDevice(final long deviceIP) {
        try {
            peerRoutes4.entrySet().removeIf(e -> e.getKey().getDeviceIp() == deviceIP);
            peerRoutes6.entrySet().removeIf(e -> e.getKey().getDeviceIp() == deviceIP);
        } catch (Exception e) {
            log.warn("Device remove failed: " + Long.toHexString(deviceIP), e);
        }
    }

    /**
     * Each call rebuilds the pending snapshot from the live maps and overwrites any earlier
     * pending one.
     */
    public List<BgpRoute<Ip4Prefix>> getDump4() {
        tmpRoutes4Dump = getDump(peerRoutes4, routes4Dump, BgpInfo::compareIp4Prefix);
        return tmpRoutes4Dump;
    }

    public List<BgpRoute<Ip6Prefix>> getDump6() {
        tmpRoutes6Dump = getDump(peerRoutes6, routes6Dump, BgpInfo::compareIp6Prefix);
        return tmpRoutes6Dump;
    }

    /**
     * Emits one BgpRoute per peer, prefix and next-hop entry, then sorts by compareRoute and
     * breaks ties by RouteData id, unsigned and descending.
     */
    private <P extends IpPrefix> List<BgpRoute<P>> getDump(
        final Map<PeerKey, Map<P, Map<Int128, RouteData>>> peerRoutes, final List<BgpRoute<P>> prevDump,
        final Comparator<P> prefixComparator) {

        // Presizes to the previous snapshot plus a quarter: 1000 routes give capacity 1250, and
        // 1024 is used when there is no snapshot.
        int size = prevDump != null ? prevDump.size() * 5 / 4 : 1024;
        List<BgpRoute<P>> dump = new ArrayList<>(size);

        peerRoutes.forEach((pk, prefixes) ->
            prefixes.forEach((p, nextHops) ->
                nextHops.forEach((nh, data) ->
                    dump.add(new BgpRoute<>(pk.getDeviceIp(), nh, p, data)))));

        // getRoutesDiff's merge walk depends on this order agreeing with compareRoute.
        dump.sort((r1, r2) -> {
            int cmp = compareRoute(r1, r2, prefixComparator);
            return cmp != 0 ? cmp : -Long.compareUnsigned(r1.getData().getId(), r2.getData().getId());
        });

        // remove duplicates
        if (dump.isEmpty()) {
            return dump;
        }

        List<BgpRoute<P>> res = null;

        // Each route equal to its predecessor is skipped, so the first of each run of equal
        // neighbours stays. res is created only at the first duplicate, by copying everything
        // before it, so a list with no duplicates is returned without a copy.
        for (int i = 1; i < dump.size(); i++) {
            BgpRoute<P> r = dump.get(i);

            if (dump.get(i - 1).equals(r)) {
                if (res == null) {
                    res = new ArrayList<>(dump.size());
                    res.addAll(dump.subList(0, i));
                }
            } else if (res != null) {
                res.add(r);
            }
        }

        return res != null ? res : dump;
    }

    /**
     * Returns null when either family has no committed snapshot yet, or when the operation cap is
     * exceeded. Otherwise it builds new pending dumps and returns their diff, which may be empty.
     * The new dumps stay pending until saveDump or dropDump.
     */
    public List<DataSetOps> getDumpDiff() {
        if (routes4Dump == null || routes6Dump == null) {
            return null;
        }

        try {
            List<DataSetOps> operations = new ArrayList<>(lastOperationsSize * 2);

            // The cap is checked after each family, so an oversized IPv4 diff stops the call
            // before IPv6 is compared.
            getRoutesDiff(routes4Dump, getDump4(), operations, (r1, r2) -> compareRoute(r1, r2, BgpInfo::compareIp4Prefix));
            getRoutesDiff(routes6Dump, getDump6(), operations, (r1, r2) -> compareRoute(r1, r2, BgpInfo::compareIp6Prefix));

            if (operations.size() != 0) {
                lastOperationsSize = operations.size();
                operations = sortOperations(operations);
            }

            if (log.isInfoEnabled()) {
                log.info("routes4=" + tmpRoutes4Dump.size() + " routes6=" + tmpRoutes6Dump.size());
            }

            return operations;
        } catch (OperationsLimitExceeded e) {
            log.info(e.getMessage());
            return null;
        }
    }

    /**
     * Puts all UNSETs first and then all SETs, keeping their order within each group, and numbers
     * them from operationID. For example, 2 UNSETs and 3 SETs with operationID at 10 get ids 10 to
     * 14.
     */
    private List<DataSetOps> sortOperations(List<DataSetOps> operations) {
        List<DataSetOps> sortedOps = new ArrayList<>(operations.size());

        // Add UNSET operations first
        addAllOps(operations, sortedOps, WLOperation.UNSET);
        int unsetCnt = sortedOps.size();

        addAllOps(operations, sortedOps, WLOperation.SET);

        sortedOps.forEach(o -> o.setId(operationID++));

        log.info("UNSET=" + unsetCnt + " SET=" + (sortedOps.size() - unsetCnt));

        return sortedOps;
    }

    private static void addAllOps(List<DataSetOps> from, List<DataSetOps> to, WLOperation opType) {
        from.forEach(op -> {
            if (op.getOperation() == opType) {
                to.add(op);
            }
        });
    }

    /**
     * Merge-walks two lists sorted by routesComparator. A matching key with different RouteData
     * gives an UNSET of the old route and a SET of the new one; a key only in the old list is
     * removed, and a key only in the new list is added. For example, old [A, B] and new [B', C],
     * where B' shares B's key, give UNSET A, UNSET B, SET B', SET C. A null list means everything
     * in the other list is added or removed.
     */
    private <P extends IpPrefix> void getRoutesDiff(List<BgpRoute<P>> routesOld, List<BgpRoute<P>> routesNew,
        List<DataSetOps> operations, Comparator<BgpRoute<P>> routesComparator) {

        List<BgpRoute<P>> toBeRemoved = new ArrayList<>();
        List<BgpRoute<P>> toBeAdded = new ArrayList<>();

        if (routesOld == null) {
            toBeAdded = routesNew;
        } else if (routesNew == null) {
            toBeRemoved = routesOld;
        } else {

            Iterator<BgpRoute<P>> iOld = routesOld.iterator();
            Iterator<BgpRoute<P>> iNew = routesNew.iterator();

            // next returns null at the end of a list, so null marks that list as exhausted; a null
            // element would end the walk early.
            BgpRoute<P> rOld = next(iOld);
            BgpRoute<P> rNew = next(iNew);

            while (rOld != null && rNew != null) {
                int res = routesComparator.compare(rOld, rNew);

                if (res == 0) {
                    if (!rOld.getData().equals(rNew.getData())) {
                        toBeRemoved.add(rOld);
                        toBeAdded.add(rNew);
                    }
                    rOld = next(iOld);
                    rNew = next(iNew);
                } else if (res < 0) {
                    toBeRemoved.add(rOld);
                    rOld = next(iOld);
                } else {
                    toBeAdded.add(rNew);
                    rNew = next(iNew);
                }
            }
            // Once one side runs out, the other side's current element and everything after it are
            // leftovers; addIgnoreNull skips the null left by the exhausted side.
            CollectionUtils.addIgnoreNull(toBeRemoved, rOld);
            CollectionUtils.addIgnoreNull(toBeAdded, rNew);
            CollectionUtils.addAll(toBeRemoved, iOld);
            CollectionUtils.addAll(toBeAdded, iNew);
        }

        if (log.isDebugEnabled()) {
            log.debug("Routes to be removed: " + toBeRemoved.size());
            log.debug("Routes to be added: " + toBeAdded.size());
        }

        for (BgpRoute<P> r : toBeRemoved) {
            // The 0 id is overwritten by sortOperations once the diff is complete.
            operations.add(new DataSetOps(0L, WLOperation.UNSET, BgpUtils.getRouteValues(r)));
        }

        for (BgpRoute<P> r : toBeAdded) {
            operations.add(new DataSetOps(0L, WLOperation.SET, BgpUtils.getRouteValues(r)));
        }

        // The check counts the shared list, so the IPv6 check includes the IPv4 operations.
        if (operations.size() > MAX_OPERATIONS) {
            throw new OperationsLimitExceeded(operations.size());
        }
    }

    public void saveDump() {
        routes4Dump = tmpRoutes4Dump;
        routes6Dump = tmpRoutes6Dump;
        tmpRoutes4Dump = null;
        tmpRoutes6Dump = null;
    }

    /**
     * With dropRoutes the committed baseline goes as well, so getDumpDiff returns null until a
     * dump is saved again.
     */
    public void dropDump(boolean dropRoutes) {
        tmpRoutes4Dump = null;
        tmpRoutes6Dump = null;
        if (dropRoutes) {
            routes4Dump = null;
            routes6Dump = null;
        }
    }

    @Override
    public void close() {
        log.debug(clientDumpSignal.getCount() + " BMP devices aren't completed");
        while (clientDumpSignal.getCount() > 0) {
            clientDumpSignal.countDown();
        }
    }

    private static <E> E next(Iterator<E> iter) {
        return iter.hasNext() ? iter.next() : null;
    }

    /**
     * Orders by device IP (signed long), then next hop, then prefix. Route data is left out, which
     * lets getRoutesDiff pair a route whose data has changed.
     */
    private static <P extends IpPrefix> int compareRoute(
        final BgpRoute<P> r1, final BgpRoute<P> r2, final Comparator<P> prefixComparator) {

        int cmp = Long.compare(r1.getDeviceIp(), r2.getDeviceIp());
        if (cmp != 0) {
            return cmp;
        }
        cmp = r1.getNextHop().compareTo(r2.getNextHop());
        if (cmp != 0) {
            return cmp;
        }
        return prefixComparator.compare(r1.getPrefix(), r2.getPrefix());
    }

    private static int compareIp4Prefix(final Ip4Prefix p1, final Ip4Prefix p2) {
        // Unsigned comparison places addresses with the high bit set after those without it; equal
        // addresses sort shorter prefix length first.
        int cmp = Integer.compareUnsigned(p1.getAddress(), p2.getAddress());
        return cmp != 0 ? cmp : Integer.compare(p1.getLength(), p2.getLength());
    }

    private static int compareIp6Prefix(final Ip6Prefix p1, final Ip6Prefix p2) {
        // Ties on the address fall back to prefix length, shorter first.
        int cmp = p1.getAddress().compareTo(p2.getAddress());
        return cmp != 0 ? cmp : Integer.compare(p1.getLength(), p2.getLength());
    }

}
