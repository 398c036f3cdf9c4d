/*
 * Marks, within each group of routing-capable, non-edge devices linked by routing peering, the
 * smaller of its two breadth-first colour classes as the aggregation side. build restricts the
 * graph's routing peers to eligible devices, then starts a walk from each lowest-id key not yet
 * visited, colouring neighbours alternately and noting any peering between same-coloured devices.
 * Components with such a clash, or with equal-sized sides, add nothing; the others add their
 * smaller side. The set and the tallies are fixed once build returns and are only read afterwards.
 */
package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the two sides of the hierarchy off the routing adjacency between routing-capable devices.
 *
 * <p>Each connected component of that adjacency is two-coloured. Where the colouring is proper and
 * the two sides differ in size, the smaller side is taken as the aggregation side; components that
 * are not two-sided, or whose sides are equal, contribute nothing.</p>
 */
final class RoutingBipartition {

    private static final Log log = LogFactory.getLog(RoutingBipartition.class);

    /**
     * Returned when no eligible device has an eligible routing peer; its side is empty and every
     * tally is zero.
     */
    static final RoutingBipartition EMPTY = new RoutingBipartition(Collections.emptyNavigableSet(),
            new Counts());

    /**
     * Device ids gathered from all components, each contributing only its smaller colour class.
     */
    private final NavigableSet<Long> aggregationSide;
    private final Counts counts;

    private RoutingBipartition(NavigableSet<Long> aggregationSide, Counts counts) {
        this.aggregationSide = aggregationSide;
        this.counts = counts;
    }

    static RoutingBipartition build(TopologyGraph graph) {
        NavigableMap<Long, NavigableSet<Long>> peering = peeringAdjacency(graph);
        if (peering.isEmpty()) {
            log.info("Device tier routing sides: no routing adjacency to read");
            return EMPTY;
        }

        Counts counts = new Counts();
        NavigableSet<Long> aggregators = new TreeSet<>();
        Set<Long> seen = new HashSet<>();
        // Keys come in ascending id order; seen holds every device already reached, so each
        // component is walked exactly once from its lowest unseen id.
        for (Long start : peering.keySet()) {
            if (!seen.add(start)) {
                continue;
            }
            counts.components++;
            NavigableSet<Long> even = new TreeSet<>();
            NavigableSet<Long> odd = new TreeSet<>();
            // A failed colouring still leaves the whole component in seen, so its other members
            // are not retried as new components.
            if (!twoColour(start, peering, seen, even, odd)) {
                if (log.isDebugEnabled()) {
                    log.debug("Routing bipartition: the network around " + Long.toHexString(start)
                            + " is not two-sided");
                }
                continue;
            }
            counts.bipartite++;
            // With equal sides, for example a single peering A-B giving one device each, neither
            // side can be chosen.
            if (even.size() == odd.size()) {
                counts.tied++;
                continue;
            }
            // Example: A peers with B, C and D, which peer only with A; even holds {A}, odd holds
            // {B, C, D}, so A alone joins the aggregation side.
            aggregators.addAll(even.size() < odd.size() ? even : odd);
        }

        RoutingBipartition result = new RoutingBipartition(aggregators, counts);
        log.info("Device tier routing sides: " + result);
        return result;
    }

    /** True when the device is on the smaller side of a two-sided routing component. */
    boolean isOnAggregationSide(long deviceId) {
        return aggregationSide.contains(deviceId);
    }

    NavigableSet<Long> aggregationSide() {
        return aggregationSide;
    }

    boolean isEmpty() {
        return aggregationSide.isEmpty();
    }

    int components() {
        return counts.components;
    }

    int bipartite() {
        return counts.bipartite;
    }

    int tied() {
        return counts.tied;
    }

    @Override
    public String toString() {
        return "components=" + counts.components + " bipartite=" + counts.bipartite + " tied=" + counts.tied
                + " aggregators=" + aggregationSide.size();
    }

    /**
     * Routing adjacency restricted to routing-capable devices that are not at the edge tier.
     */
    private static NavigableMap<Long, NavigableSet<Long>> peeringAdjacency(TopologyGraph graph) {
        // Edge-tier devices are left out, so only untiered or deeper routing-capable devices can
        // be coloured.
        NavigableSet<Long> eligible = new TreeSet<>();
        for (Long id : graph.deviceIds()) {
            SnmpDevice dev = graph.device(id);
            if (dev.getTier() != DeviceTier.EDGE && DeviceTypes.matches(dev.getType(), DeviceTypes.ROUTING_CAPABLE)) {
                eligible.add(id);
            }
        }

        // Only devices with at least one eligible peer become keys, so an eligible device with no
        // such peer is never counted as a component.
        NavigableMap<Long, NavigableSet<Long>> peering = new TreeMap<>();
        for (Long id : eligible) {
            for (Long far : graph.routingPeers(id)) {
                if (eligible.contains(far)) {
                    peering.computeIfAbsent(id, k -> new TreeSet<>()).add(far);
                }
            }
        }
        return peering;
    }

    /**
     * Breadth-first colouring from start, which is put in even with colour TRUE; each newly
     * reached device gets the opposite colour of the one it was reached from and is added to seen.
     */
    private static boolean twoColour(long start, NavigableMap<Long, NavigableSet<Long>> peering,
            Set<Long> seen, NavigableSet<Long> even, NavigableSet<Long> odd) {
        Map<Long, Boolean> colour = new HashMap<>();
        colour.put(start, Boolean.TRUE);
        even.add(start);
        Deque<Long> queue = new ArrayDeque<>();
        queue.add(start);
        boolean bipartite = true;
        while (!queue.isEmpty()) {
            long current = queue.poll();
            // Example with a triangle A-B-C: B and C both get odd; from B the expected colour is
            // even, but C is already odd, so the component is not two-sided.
            boolean next = !colour.get(current);
            for (Long far : peering.getOrDefault(current, Collections.emptyNavigableSet())) {
                Boolean existing = colour.get(far);
                if (existing == null) {
                    colour.put(far, next);
                    (next ? even : odd).add(far);
                    seen.add(far);
                    queue.add(far);
                } else if (existing != next) {
                    // The walk is not cut short here, so every device of the component is still
                    // coloured and marked seen.
                    bipartite = false;
                }
            }
        }
        return bipartite;
    }

    private static final class Counts {
        private int components;
        private int bipartite;
        private int tied;
    }
}
