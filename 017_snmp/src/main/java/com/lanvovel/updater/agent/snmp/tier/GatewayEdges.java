package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.SnmpDevice;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Directed edges between adjacent routing-capable devices of a component that share a subnet, from the lower device to the one above it. Directed by routing evidence, then by FHRP roles, and only
 * then by which device forwards.
 */
final class GatewayEdges {

    private final Map<Long, NavigableSet<Long>> above;
    private final Set<Long> hasDependants;

    private GatewayEdges(Map<Long, NavigableSet<Long>> above, Set<Long> hasDependants) {
        this.above = above;
        this.hasDependants = hasDependants;
    }

    /**
     * Each unordered pair is examined once, from the lower id. An edge needs both devices in the
     * component, both routing-capable, and at least one shared subnet.
     */
    static GatewayEdges build(TopologyGraph graph, Collection<Long> component, FhrpGateways fhrp, RouteGateways routes) {
        final Map<Long, NavigableSet<Long>> above = new LinkedHashMap<>();
        final Set<Long> hasDependants = new TreeSet<>();
        final Set<Long> members = new TreeSet<>(component);
        for (Long id : members) {
            final SnmpDevice x = graph.device(id);
            if (!isCandidate(x)) {
                continue;
            }
            for (Long otherId : graph.adjacent(id)) {
                // Skipping lower and equal ids avoids self-edges and stops a pair from being
                // directed twice.
                if (otherId <= id || !members.contains(otherId)) {
                    continue;
                }
                final SnmpDevice y = graph.device(otherId);
                if (!isCandidate(y)) {
                    continue;
                }
                final NavigableSet<String> shared = Subnets.sharedSubnets(x, y);
                if (shared.isEmpty()) {
                    continue;
                }
                // Routing evidence first.
                Boolean yIsAbove = routeDirection(routes, x, y, shared);
                // Then the FHRP roles on the shared subnets.
                if (yIsAbove == null) {
                    yIsAbove = fhrpDirection(fhrp, x, y, shared);
                }
                // Then whether exactly one of the two forwards.
                if (yIsAbove == null) {
                    yIsAbove = forwardingDirection(x, y);
                }
                // Where nothing says, no edge is asserted.
                if (yIsAbove == null) {
                    continue;
                }
                if (yIsAbove) {
                    record(above, hasDependants, id, otherId);
                } else {
                    record(above, hasDependants, otherId, id);
                }
            }
        }
        return new GatewayEdges(above, hasDependants);
    }

    /**
     * Direction from the routes between the two devices, else from the first shared subnet whose gateway is one of them.
     *
     * @return true when y is above x, false when x is above y, null when the routes say nothing.
     */
    private static Boolean routeDirection(RouteGateways routes, SnmpDevice x, SnmpDevice y, NavigableSet<String> shared) {
        if (routes.routesVia(x, y)) {
            return Boolean.TRUE;
        }
        if (routes.routesVia(y, x)) {
            return Boolean.FALSE;
        }
        // A device that is the gateway of a shared subnet sits above its peer.
        for (String subnet : shared) {
            if (routes.isGatewayOf(y, subnet)) {
                return Boolean.TRUE;
            }
            if (routes.isGatewayOf(x, subnet)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    /**
     * The forwarding device above the one that does not forward.
     *
     * @return true when y forwards and x does not, false when x does and y does not, null when neither or both do.
     */
    private static Boolean forwardingDirection(SnmpDevice x, SnmpDevice y) {
        final boolean xForwards = Subnets.forwards(x);
        final boolean yForwards = Subnets.forwards(y);
        if (xForwards == yForwards) {
            return null;
        }
        return yForwards ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * The first shared subnet on which only one of the two runs FHRP puts that one above; a group both run on a subnet means no direction.
     */
    private static Boolean fhrpDirection(FhrpGateways fhrp, SnmpDevice x, SnmpDevice y, NavigableSet<String> shared) {
        Boolean direction = null;
        for (String subnet : shared) {
            final NavigableSet<Integer> xGroups = fhrp.groupIdsOn(x, subnet);
            final NavigableSet<Integer> yGroups = fhrp.groupIdsOn(y, subnet);
            // Sharing a group id on any subnet makes the two peers of one group. This cancels the
            // whole FHRP direction, even one set by an earlier subnet. Disjoint groups only skip
            // that subnet.
            if (!xGroups.isEmpty() && !yGroups.isEmpty()) {
                if (!Collections.disjoint(xGroups, yGroups)) {
                    return null;
                }
                continue;
            }
            // The first one-sided subnet decides. Later subnets cannot reverse it, though a shared
            // group found later still clears it.
            if (!yGroups.isEmpty() && direction == null) {
                direction = Boolean.TRUE;
            } else if (!xGroups.isEmpty() && direction == null) {
                direction = Boolean.FALSE;
            }
        }
        return direction;
    }

    /**
     * Only routing-capable devices take part.
     */
    private static boolean isCandidate(SnmpDevice dev) {
        return dev != null && DeviceTypes.matches(dev.getType(), DeviceTypes.ROUTING_CAPABLE);
    }

    /**
     * The edge runs from lower to upper, and upper is marked as having something below it.
     */
    private static void record(Map<Long, NavigableSet<Long>> above, Set<Long> hasDependants, long lower, long upper) {
        above.computeIfAbsent(lower, k -> new TreeSet<>()).add(upper);
        hasDependants.add(upper);
    }

    NavigableSet<Long> above(long deviceId) {
        final NavigableSet<Long> up = above.get(deviceId);
        return up != null ? up : Collections.emptyNavigableSet();
    }

    /** The devices that sit below another device but have none below themselves. */
    NavigableSet<Long> candidateLeaves() {
        final NavigableSet<Long> leaves = new TreeSet<>();
        for (Map.Entry<Long, NavigableSet<Long>> e : above.entrySet()) {
            if (!e.getValue().isEmpty() && !hasDependants.contains(e.getKey())) {
                leaves.add(e.getKey());
            }
        }
        return leaves;
    }

    boolean isEmpty() {
        return above.isEmpty();
    }

    /**
     * Each pair is recorded at most once, so this is the number of directed edges.
     */
    int size() {
        int count = 0;
        for (NavigableSet<Long> up : above.values()) {
            count += up.size();
        }
        return count;
    }
}
