package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.TierSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fallback tiering anchored on hosts: within a component, the peer groups that
 * front hosts form the bottom aggregation layer, further groups stack above it
 * one layer at a time, and the devices one link above the topmost layer that
 * pass the boundary test read as core. Group sizes are never consulted.
 *
 * <p>A component with no host-fronting group is counted, not tiered. Devices
 * placed at two different levels at once are counted and left alone, as are
 * devices whose type does not take its tier from position and devices that
 * already carry a tier.
 */
final class SpineDetector {
    /**
     * Counts, intents and disputes live on one detector instance, so each call to detect or
     * propose starts from empty.
     */
    private static final Log log = LogFactory.getLog(SpineDetector.class);

    /** Upper bound on the layers stacked above the bottom one. */
    private static final int MAX_LAYERS = 10;

    private final TopologyGraph graph;
    private final AccessDetector accessDetector;
    private final FhrpGateways fhrp;
    private final RouteGateways routes;
    private final PeerGroups peers;
    private final RoutingBipartition sides;
    /**
     * Keeps the first tier proposed for each device. A later, different proposal does not
     * overwrite it; it only marks the device disputed.
     */
    private final NavigableMap<Long, DeviceTier> intents = new TreeMap<>();
    private final NavigableSet<Long> disputed = new TreeSet<>();
    private final Counts counts = new Counts();

    private SpineDetector(TopologyGraph graph, AccessDetector accessDetector, FhrpGateways fhrp, RouteGateways routes) {
        this.graph = graph;
        this.accessDetector = accessDetector;
        this.fhrp = fhrp;
        this.routes = routes;
        // Peer groups are built once for the whole graph. classify then keeps, per component, only
        // the groups lying wholly inside it.
        peers = graph.peerGroups(accessDetector);
        sides = graph.routingSides();
    }

    /**
     * Just the proposals, without placing anything. Components without a
     * routed fabric are skipped, and disputed devices are left out.
     */
    static NavigableMap<Long, DeviceTier> propose(TopologyGraph graph, AccessDetector accessDetector,
            FhrpGateways fhrp, RouteGateways routes) {
        SpineDetector detector = new SpineDetector(graph, accessDetector, fhrp, routes);
        // The proposing path passes true: it skips components without a routed fabric and, unlike
        // detect, does not log a missing aggregation set.
        if (!detector.classifyAll(true)) {
            return Collections.emptyNavigableMap();
        }
        return detector.proposals();
    }

    /**
     * The placing entry point, walking every component.
     *
     * @return the number of devices tiered; 0 when there is no aggregation set
     * to anchor on and nothing was changed.
     */
    static int detect(TopologyGraph graph, AccessDetector accessDetector, FhrpGateways fhrp, RouteGateways routes) {
        SpineDetector detector = new SpineDetector(graph, accessDetector, fhrp, routes);
        if (!detector.classifyAll(false)) {
            return 0;
        }
        int placed = detector.apply();
        detector.report("fallback");
        return placed;
    }

    /**
     * Returns true when the graph carried an aggregation set to anchor on, at
     * all, after classifying each component.
     */
    private boolean classifyAll(boolean routedOnly) {
        // With no peer group anywhere there is nothing to anchor on, so no component is classified
        // and counts stay at zero.
        if (peers.isEmpty()) {
            if (!routedOnly) {
                log.info("Device tier fallback: no aggregation set found");
            }
            return false;
        }
        for (NavigableSet<Long> component : graph.components()) {
            // Components without a routed fabric propose nothing.
            if (routedOnly && graph.views(component).noRoutedFabric()) {
                continue;
            }
            classify(component);
        }
        return true;
    }

    private NavigableMap<Long, DeviceTier> proposals() {
        NavigableMap<Long, DeviceTier> result = new TreeMap<>(intents);
        // Disputed devices are dropped from the copy, while intents itself keeps them.
        for (Long id : disputed) {
            result.remove(id);
            counts.disputed++;
            log.info("Device tier aggregation: " + describe(graph.device(id))
                    + " is placed at two different levels at once; leaving it alone");
        }
        // Here placed means proposed, since nothing is set on any device on this path.
        counts.placed = result.size();
        report("aggregation");
        return result;
    }

    private void report(String label) {
        log.info("Device tier " + label + ": " + this);
    }

    private void classify(NavigableSet<Long> component) {
        List<PeerGroups.Group> groups = new ArrayList<>();
        for (PeerGroups.Group group : peers.groups()) {
            // A group with even one member outside the component is not used for it.
            if (component.containsAll(group.members())) {
                groups.add(group);
            }
        }
        if (groups.isEmpty()) {
            return;
        }
        counts.networks++;
        List<PeerGroups.Group> bottom = new ArrayList<>();
        for (PeerGroups.Group group : groups) {
            if (frontsHosts(group)) {
                bottom.add(group);
            }
        }
        if (bottom.isEmpty()) {
            // No group fronts hosts, so there is no bottom layer to stack on.
            counts.unanchored++;
            if (log.isDebugEnabled()) {
                log.debug("Device tier fallback: " + groups.size() + " aggregation set(s) with nothing to anchor them");
            }
            return;
        }
        counts.anchored++;
        // Has no effect on the result; it only logs at debug level.
        corroborate(bottom);
        List<List<PeerGroups.Group>> layers = stack(groups, bottom);
        assign(component, groups, layers);
    }

    /**
     * Logs, at debug level, bottom groups none of whose members is on the
     * aggregating side of the routing shape. The proposal is left standing
     * either way.
     */
    private void corroborate(List<PeerGroups.Group> bottom) {
        if (!log.isDebugEnabled()) {
            return;
        }
        for (PeerGroups.Group group : bottom) {
            if (!aggregates(group)) {
                log.debug("Device tier fallback: the anchored set " + group.members()
                        + " is not on the aggregating side of the routing shape");
            }
        }
    }

    /**
     * A group sits on layer N+1 when its shared neighbours include every member
     * of some group on layer N, and none of its members is an access device;
     * size is never consulted. The loop climbs one placed layer at a time, and
     * each group is placed at most once.
     */
    private List<List<PeerGroups.Group>> stack(List<PeerGroups.Group> groups, List<PeerGroups.Group> bottom) {
        List<List<PeerGroups.Group>> layers = new ArrayList<>();
        layers.add(bottom);
        Set<PeerGroups.Group> placed = new LinkedHashSet<>(bottom);
        // Stops after MAX_LAYERS rounds, giving at most MAX_LAYERS + 1 layers with the bottom. It
        // stops sooner once a round adds no group.
        for (int layer = 0; layer < MAX_LAYERS; layer++) {
            List<PeerGroups.Group> next = new ArrayList<>();
            for (PeerGroups.Group group : groups) {
                // A group with any access member never stacks. Groups already placed are skipped,
                // so no group appears on two layers.
                if (placed.contains(group) || !canSitAbove(group)) {
                    continue;
                }
                // Only the most recent layer is tested. A group that covers a lower layer but none
                // on the current one is never placed.
                for (PeerGroups.Group below : layers.get(layers.size() - 1)) {
                    if (group.shared().containsAll(below.members())) {
                        next.add(group);
                        break;
                    }
                }
            }
            if (next.isEmpty()) {
                break;
            }
            layers.add(next);
            placed.addAll(next);
        }
        return layers;
    }

    private boolean canSitAbove(PeerGroups.Group group) {
        for (Long id : group.members()) {
            if (isHostLayer(id)) {
                return false;
            }
        }
        return true;
    }

    private void assign(NavigableSet<Long> component, List<PeerGroups.Group> groups,
            List<List<PeerGroups.Group>> layers) {
        // Members of any group in this component.
        NavigableSet<Long> grouped = new TreeSet<>();
        for (PeerGroups.Group group : groups) {
            grouped.addAll(group.members());
        }
        // Bottom layer: its members are spine, and the ungrouped hosts hanging
        // below only that group are access.
        for (PeerGroups.Group group : layers.get(0)) {
            // Bottom members are intended SPINE before anything else. A later CORE for the same
            // device therefore marks it disputed.
            for (Long id : group.members()) {
                intend(id, DeviceTier.SPINE);
            }
            for (Long id : group.shared()) {
                // A device with no neighbours at all passes hangsBelow, so it needs only host
                // evidence here.
                if (!grouped.contains(id) && hangsBelow(id, group) && hasHostEvidence(id)) {
                    intend(id, DeviceTier.ACCESS);
                }
            }
        }
        // The boundary one link above the topmost stacked layer is core.
        List<PeerGroups.Group> topmost = layers.get(layers.size() - 1);
        // Grouped devices are excluded, yet a bottom-layer access device next to a topmost member
        // can still pass. It would then get both ACCESS and CORE and end up disputed.
        NavigableSet<Long> boundary = boundaryAbove(component, grouped, topmost);
        for (Long id : boundary) {
            intend(id, DeviceTier.CORE);
        }
        // Without such a boundary, the topmost stacked layer reads as core, as
        // long as it is not the bottom layer itself; the other layers are spine.
        boolean topIsBoundary = boundary.isEmpty() && layers.size() > 1;
        for (int layer = 1; layer < layers.size(); layer++) {
            DeviceTier tier = topIsBoundary && layer == layers.size() - 1 ? DeviceTier.CORE : DeviceTier.SPINE;
            for (PeerGroups.Group group : layers.get(layer)) {
                for (Long id : group.members()) {
                    intend(id, tier);
                }
            }
        }
        if (boundary.isEmpty() && !topIsBoundary && log.isDebugEnabled()) {
            log.debug("Device tier fallback: one aggregation layer and no boundary above it");
        }
    }

    /**
     * Neighbours of the topmost layer's members that are in the component, in
     * no group, not already placed, and pass the boundary test.
     */
    private NavigableSet<Long> boundaryAbove(NavigableSet<Long> component, NavigableSet<Long> grouped,
            List<PeerGroups.Group> topmost) {
        NavigableSet<Long> members = new TreeSet<>();
        for (PeerGroups.Group group : topmost) {
            members.addAll(group.members());
        }
        Views views = graph.views(component);
        NavigableSet<Long> boundary = new TreeSet<>();
        for (Long id : members) {
            for (Long far : graph.adjacent(id)) {
                if (component.contains(far) && !grouped.contains(far) && !CoreTest.alreadyPlaced(graph.device(far))
                        && CoreTest.isBoundary(graph.device(far), fhrp, routes, views)) {
                    boundary.add(far);
                }
            }
        }
        return boundary;
    }

    /**
     * Whether some shared neighbour of the group links only to the group's
     * members and shows host evidence.
     */
    private boolean frontsHosts(PeerGroups.Group group) {
        for (Long id : group.shared()) {
            if (hangsBelow(id, group) && hasHostEvidence(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every neighbour of the device is a member of this group, and also true when the
     * device has no neighbours.
     */
    private boolean hangsBelow(long id, PeerGroups.Group group) {
        for (Long far : graph.adjacent(id)) {
            if (!group.members().contains(far)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasHostEvidence(long id) {
        // An access device, or one that faces an endpoint.
        return accessDetector.isAccess(graph.device(id)) || graph.facesEndpoint(id);
    }

    /**
     * Unlike hasHostEvidence, facing an endpoint does not block a group from stacking.
     */
    private boolean isHostLayer(long id) {
        // Only the access detector counts here, not endpoint faces.
        return accessDetector.isAccess(graph.device(id));
    }

    private boolean aggregates(PeerGroups.Group group) {
        for (Long id : group.members()) {
            if (sides.isOnAggregationSide(id)) {
                return true;
            }
        }
        return false;
    }

    private void intend(long id, DeviceTier tier) {
        // Intending the same tier twice changes nothing, and a device never leaves the disputed
        // set once in it.
        DeviceTier existing = intents.get(id);
        if (existing == null) {
            intents.put(id, tier);
        } else if (existing != tier) {
            disputed.add(id);
        }
    }

    /**
     * @return the number of devices tiered. Disputed devices are counted and
     * reported, not placed.
     */
    private int apply() {
        int placed = 0;
        for (Map.Entry<Long, DeviceTier> intent : intents.entrySet()) {
            long id = intent.getKey();
            SnmpDevice dev = graph.device(id);
            // Each disputed device is counted once here, since intents holds each id once.
            if (disputed.contains(id)) {
                counts.disputed++;
                log.info("Device tier fallback: " + describe(dev)
                        + " is placed at two different levels at once; leaving it alone");
                continue;
            }
            // Checked before the existing tier, so a type that does not take its tier from
            // position is neither placed nor counted as disputed.
            if (!DeviceTypes.takesTierFromPosition(dev.getType())) {
                // Types that do not take their tier from position are left alone.
                continue;
            }
            // An existing tier always stays. A different one counts as disputed but is logged only
            // at debug level.
            if (dev.getTier() != null) {
                if (dev.getTier() != intent.getValue()) {
                    counts.disputed++;
                    if (log.isDebugEnabled()) {
                        log.debug("Device tier fallback: " + describe(dev) + " is already "
                                + DeviceTier.toValue(dev.getTier()) + " but reads as "
                                + DeviceTier.toValue(intent.getValue()) + " here");
                    }
                }
                continue;
            }
            dev.setTier(intent.getValue(), TierSource.AGGREGATION);
            placed++;
            counts.placed++;
            if (log.isDebugEnabled()) {
                log.debug("Device tier fallback: " + describe(dev) + " -> " + intent.getValue().getValue());
            }
        }
        return placed;
    }

    private static String describe(SnmpDevice dev) {
        // Devices are identified by id in hex, not by address.
        return "dev=" + Long.toHexString(dev.getId()) + " type=" + dev.getType();
    }

    @Override
    public String toString() {
        return "networks=" + counts.networks + " anchored=" + counts.anchored + " unanchored=" + counts.unanchored
                + " placed=" + counts.placed + " disputed=" + counts.disputed;
    }

    private static final class Counts {
        private int networks;
        private int anchored;
        private int unanchored;
        private int placed;
        private int disputed;
    }
}
