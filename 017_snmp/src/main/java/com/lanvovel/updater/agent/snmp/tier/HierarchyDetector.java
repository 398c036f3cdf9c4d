/*
 * Assigns each polled device in the topology graph a layer by running up to three independent
 * classifiers, then merging them by fixed precedence. detect builds the graph and the gateway
 * evidence, and run calls the gateway-tree walk, the aggregation proposal and the depth walk in
 * that order; each fills its own per-device map, and nothing is written to devices until apply.
 * apply gives the winning tier only to untiered devices whose type takes its tier from position,
 * and collects the rest as unresolved. Leftovers then go through the fallback detectors and the
 * forwarding check, followed by the service and propagation passes. Records that share an id then
 * copy the graph record's tier.
 */
package com.lanvovel.updater.agent.snmp.tier;

import com.google.common.net.InetAddresses;
import com.lanvovel.updater.agent.snmp.Connection;
import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.IfEntry;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.SnmpHelper;
import com.lanvovel.updater.agent.snmp.TierSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classifies the access/spine/core layer for the whole graph.
 *
 * The gateway-tree mechanism classifies the devices that have evidence
 * naming them, and the two shape mechanisms classify the ones that do not,
 * from wiring: aggregation by what a device fronts, depth by its distance
 * from the perimeter.
 */
final class HierarchyDetector {
    private static final Log log = LogFactory.getLog(HierarchyDetector.class);

    /**
     * Each property is read with default 0, and any nonzero value switches its stage off; the
     * first one makes detect return Summary.NONE before the graph's evidence is even built.
     */
    private static final String DISABLED_PROPERTY = "snmpDeviceTierHierarchyDisabled";
    private static final String GATEWAY_TREE_DISABLED_PROPERTY = "snmpDeviceTierGatewayTreeDisabled";
    private static final String BFS_DEPTH_DISABLED_PROPERTY = "snmpDeviceTierBfsDepthDisabled";
    private static final String AGGREGATION_DISABLED_PROPERTY = "snmpDeviceTierAggregationDisabled";
    private static final String REROOT_DISABLED_PROPERTY = "snmpDeviceTierSegmentRerootDisabled";
    private static final String FALLBACK_DISABLED_PROPERTY = "snmpDeviceTierFallbackDisabled";
    /**
     * Reroot anchors seed the depth walk at 1, one hop below edge devices at 0, and the same value
     * is passed to the walk as the depth that counts as core.
     */
    private static final int CORE_DEPTH_FROM_PERIMETER = 1;
    /**
     * confirmLeaf tests hop rings 0 through 10 inclusive, so the candidate itself and devices up
     * to ten L2 hops away can confirm it.
     */
    private static final int MAX_LEAF_SEARCH_HOPS = 10;

    /**
     * The raw input list, which may hold several records with one id; the graph keeps one record
     * per id, and both are walked in different places below.
     */
    private final List<SnmpDevice> devices;
    private final TopologyGraph graph;
    private final AccessDetector accessDetector;
    private final FhrpGateways fhrpGateways;
    private final RouteGateways routeGateways;

    /** Where the gateway-tree walk put each device. */
    private final Map<Long, DeviceTier> gatewayTiers = new HashMap<>();
    /** Where the aggregation rules would put each device. */
    private final Map<Long, DeviceTier> aggregationTiers = new HashMap<>();
    /** Where the depth walk put each device. */
    private final Map<Long, DeviceTier> depthTiers = new HashMap<>();

    /** Devices all three rules left unclassified, in id order. */
    private final NavigableSet<Long> unresolved = new TreeSet<>();

    /**
     * Receives CORE for every boundary device the gateway pass sees and ACCESS for devices still
     * unevidenced at the end.
     */
    private final OverrideAudit audit;
    /**
     * Counts confirmed leaves the gateway walk did not put at access, summed over all components;
     * it only feeds the summary and the debug log.
     */
    private int leafDisagreed;

    private HierarchyDetector(List<SnmpDevice> devices, AccessDetector accessDetector,
                              OverrideAudit audit, GatewayEvidence gateways, TopologyGraph graph) {
        this.devices = devices;
        this.graph = graph;
        this.accessDetector = accessDetector;
        this.audit = audit;
        this.fhrpGateways = gateways.fhrp();
        this.routeGateways = gateways.routes();
    }

    /**
     * Same as the audited overload with OverrideAudit.NONE.
     */
    static Summary detect(List<SnmpDevice> devices, AccessDetector accessDetector) {
        return detect(devices, accessDetector, OverrideAudit.NONE);
    }

    static Summary detect(List<SnmpDevice> devices, AccessDetector accessDetector, OverrideAudit audit) {
        TopologyGraph graph = TopologyGraph.build(devices);
        // Gateway evidence is wrapped in a supplier so it is computed only once detection is known
        // to be enabled.
        return detect(devices, accessDetector, audit, () -> GatewayEvidence.build(devices, graph), graph);
    }

    static Summary detect(List<SnmpDevice> devices, AccessDetector accessDetector, OverrideAudit audit,
                          Supplier<GatewayEvidence> gateways, TopologyGraph graph) {
        if (SnmpHelper.getSystemIntProperty(DISABLED_PROPERTY, 0) != 0) {
            log.info("Hierarchy detection is disabled");
            return Summary.NONE;
        }
        // The supplier is invoked here, after the disabled check, exactly once.
        HierarchyDetector detector = new HierarchyDetector(devices, accessDetector, audit, gateways.get(), graph);
        return detector.run();
    }

    private Summary run() {
        // With no devices in the graph, even the duplicate-sharing and audit steps are skipped.
        if (graph.size() == 0) {
            return Summary.NONE;
        }
        // Anchors and pins are read from the tiers devices carry on entry, before apply writes any
        // new tier, so only pre-existing tiers seed the walks.
        Set<Long> rerootAnchors = rerootAnchors();
        Map<Long, Integer> depthPins = depthPins();
        if (SnmpHelper.getSystemIntProperty(GATEWAY_TREE_DISABLED_PROPERTY, 0) == 0) {
            detectByGatewayTree(rerootAnchors, pinnedBoundaries());
        }
        if (SnmpHelper.getSystemIntProperty(AGGREGATION_DISABLED_PROPERTY, 0) == 0) {
            detectByAggregation();
        }
        if (SnmpHelper.getSystemIntProperty(BFS_DEPTH_DISABLED_PROPERTY, 0) == 0) {
            detectByDepth(rerootAnchors, depthPins);
        }
        Summary summary = apply();
        // Fallback runs only when apply left something unresolved; the service and propagation
        // passes below run either way.
        if (!unresolved.isEmpty()
                && SnmpHelper.getSystemIntProperty(FALLBACK_DISABLED_PROPERTY, 0) == 0) {
            int placed = SpineDetector.detect(graph, accessDetector, fhrpGateways, routeGateways);
            placed += CoreDetector.detect(graph, fhrpGateways, routeGateways);
            // Runs last among the fallbacks, so a device the spine or core detector already placed
            // is skipped by its null-tier test.
            placed += detectByForwarding();
            summary = summary.withFallback(placed);
        }
        summary = summary.withService(ServiceDevices.assign(graph));
        summary = summary.withPropagation(Propagation.assign(graph));
        // Runs after every placing pass so duplicate records receive each device's final tier.
        shareTiersAcrossDuplicates();
        auditAccessEvidence();
        return summary;
    }

    /**
     * Records access evidence for devices the audit holds no evidence for
     * yet.
     */
    private void auditAccessEvidence() {
        for (SnmpDevice dev : devices) {
            if (audit.isUnevidenced(dev) && accessDetector.isAccess(dev)) {
                audit.record(dev, DeviceTier.ACCESS);
            }
        }
    }

    /**
     * The graph holds one record per device id; other records with the same
     * id in the input take the tier of the one in the graph.
     */
    private void shareTiersAcrossDuplicates() {
        for (SnmpDevice dev : devices) {
            // A record that already has a tier, including an operator pin, keeps it.
            if (dev.getTier() != null) {
                continue;
            }
            SnmpDevice inGraph = graph.device(dev.getId());
            if (inGraph != null && inGraph.getTier() != null) {
                dev.setTier(inGraph.getTier(), inGraph.getTierSource());
            }
        }
    }

    /**
     * Walks each component from its roots - operator-pinned cores and
     * boundary devices not yet placed, plus the extra seeds once a component
     * has any root - and records the tier the walk gives each member.
     */
    private void detectByGatewayTree(Set<Long> extraSeeds, Set<Long> pinnedRoots) {
        for (NavigableSet<Long> component : graph.components()) {
            List<SnmpDevice> members = new ArrayList<>(component.size());
            for (Long id : component) {
                members.add(graph.device(id));
            }

            // Sorted sets and maps keep the seed order, and therefore the walk, in id order from
            // run to run.
            Set<Long> roots = new TreeSet<>();
            // When an operator pinned a core in this component, the walk also follows transit
            // links; with detected boundaries alone it passes classicalOnly and skips them.
            boolean operatorPinned = false;
            for (Long pinned : pinnedRoots) {
                if (component.contains(pinned)) {
                    roots.add(pinned);
                    operatorPinned = true;
                }
            }

            Views views = graph.views(component);
            for (SnmpDevice dev : members) {
                if (CoreTest.isBoundary(dev, fhrpGateways, routeGateways, views)) {
                    // Every boundary device is audited as core, but one already placed is not made
                    // a root.
                    audit.record(dev, DeviceTier.CORE);
                    if (!CoreTest.alreadyPlaced(dev)) {
                        roots.add(dev.getId());
                    }
                }
            }

            // Reroot anchors join only a component that already has a root, so a component whose
            // sole candidate is, say, a tunnel's far end gets nothing from this pass.
            if (!roots.isEmpty()) {
                for (Long extra : extraSeeds) {
                    if (component.contains(extra)) {
                        roots.add(extra);
                    }
                }
            }

            if (roots.isEmpty()) {
                continue;
            }

            // All roots start at depth 0 and the walk is given 0 as the core depth.
            Map<Long, Integer> seedDepths = new TreeMap<>();
            for (Long root : roots) {
                seedDepths.put(root, 0);
            }
            WalkResult walk = HierarchyWalk.walk(graph, seedDepths, 0, !operatorPinned);

            for (Long id : component) {
                DeviceTier tier = walk.tierOf(id, component);
                if (tier != null) {
                    gatewayTiers.put(id, tier);
                }
            }

            // The leaf check is diagnostic only: it changes counters and logs, never a tier.
            checkLeaves(GatewayEdges.build(graph, component, fhrpGateways, routeGateways), walk, component);
        }
    }

    private void checkLeaves(GatewayEdges edges, WalkResult walk, Set<Long> component) {
        // For each candidate, confirmLeaf finds the nearest device over L2 edges that looks like
        // access.
        for (Long candidate : edges.candidateLeaves()) {
            Long confirmed = confirmLeaf(candidate);
            if (confirmed == null) {
                continue;
            }
            DeviceTier walked = walk.tierOf(confirmed, component);
            // A null tier from the walk also counts as a disagreement, since null is not ACCESS.
            if (walked != DeviceTier.ACCESS) {
                leafDisagreed++;
                if (log.isDebugEnabled()) {
                    log.debug("Hierarchy: access evidence confirms " + describe(graph.device(confirmed))
                            + " faces hosts, but the walk placed it at " + DeviceTier.toValue(walked));
                }
            }
        }
    }

    /** Walks out over L2 edges from a candidate leaf toward access-class evidence. */
    private Long confirmLeaf(long candidate) {
        Set<Long> visited = new LinkedHashSet<>();
        Deque<Long> queue = new ArrayDeque<>();
        visited.add(candidate);
        queue.add(candidate);
        // The inner loop fixes its count at the current queue size, so each outer pass handles
        // exactly one hop ring and the first match is at the fewest hops.
        for (int hops = 0; hops <= MAX_LEAF_SEARCH_HOPS && !queue.isEmpty(); hops++) {
            for (int wave = queue.size(); wave > 0; wave--) {
                long current = queue.poll();
                SnmpDevice dev = graph.device(current);
                if (dev != null && isConfirmedLeaf(dev)) {
                    return current;
                }
                for (Long n : graph.neighbours(current, EdgeKind.L2)) {
                    // The visited set stops cycles from re-queueing a device.
                    if (visited.add(n)) {
                        queue.add(n);
                    }
                }
            }
        }
        // Null when no access-like device lies within the hop limit or the L2 neighbourhood runs
        // out first.
        return null;
    }

    private boolean isConfirmedLeaf(SnmpDevice dev) {
        // A tier already set to access counts as well as the detector's own verdict.
        return dev.getTier() == DeviceTier.ACCESS || accessDetector.isAccess(dev);
    }

    /**
     * Places still-unresolved devices at access when their own forwarding
     * database says they face hosts.
     */
    private int detectByForwarding() {
        int placed = 0;
        // Iterates the set apply collected, in id order; it is not refreshed after the spine and
        // core detectors run.
        for (Long id : unresolved) {
            SnmpDevice dev = graph.device(id);
            if (dev != null && dev.getTier() == null && accessDetector.isAccess(dev)) {
                dev.setTier(DeviceTier.ACCESS, TierSource.FORWARDING);
                placed++;
                if (log.isDebugEnabled()) {
                    log.debug("Hierarchy: " + describe(dev)
                            + " -> access by its own forwarding database, which nothing else read");
                }
            }
        }
        return placed;
    }

    /**
     * Classifies by what the device fronts.
     */
    private void detectByAggregation() {
        // Only a proposal: these tiers reach devices in apply, and only where the gateway walk
        // gave nothing.
        aggregationTiers.putAll(SpineDetector.propose(graph, accessDetector, fhrpGateways, routeGateways));
    }

    /**
     * Measures depth from the perimeter: edge devices seed at depth 0, reroot
     * anchors at the core depth, and operator-pinned spine and access at
     * their tier's depth.
     */
    private void detectByDepth(Set<Long> rerootAnchors, Map<Long, Integer> depthPins) {
        Map<Long, Integer> seeds = new TreeMap<>();
        for (SnmpDevice dev : devices) {
            // Only devices already tiered edge and present in the graph seed at the perimeter.
            if (dev.getTier() == DeviceTier.EDGE && graph.contains(dev.getId())) {
                seeds.put(dev.getId(), 0);
            }
        }
        for (Long anchor : rerootAnchors) {
            // putIfAbsent gives precedence to edge seeds, then anchors, then pins; a device that
            // is both an anchor and a spine pin, for example, seeds at 1.
            seeds.putIfAbsent(anchor, CORE_DEPTH_FROM_PERIMETER);
        }
        depthPins.forEach(seeds::putIfAbsent);

        if (seeds.isEmpty()) {
            log.info("Hierarchy: no perimeter device to measure depth from - the network is isolated,"
                    + " or its perimeter is not being polled");
            return;
        }

        // Unlike the gateway pass this is one walk over all components, following transit links; a
        // component with no seed gets no depth tiers.
        WalkResult walk = HierarchyWalk.walk(graph, seeds, CORE_DEPTH_FROM_PERIMETER);
        for (NavigableSet<Long> component : graph.components()) {
            for (Long id : component) {
                DeviceTier tier = walk.tierOf(id, component);
                if (tier != null) {
                    depthTiers.put(id, tier);
                }
            }
        }
    }

    private Set<Long> rerootAnchors() {
        // Starts from the core pins, so pinned cores stay anchors even when rerooting is disabled.
        Set<Long> roots = new TreeSet<>(pinnedBoundaries());
        if (SnmpHelper.getSystemIntProperty(REROOT_DISABLED_PROPERTY, 0) != 0) {
            return roots;
        }
        Set<Long> appliances = new TreeSet<>();
        for (SnmpDevice dev : devices) {
            if (DeviceTypes.matches(dev.getType(), DeviceTypes.SERVICE) && graph.contains(dev.getId())) {
                appliances.add(dev.getId());
            }
        }
        // Pieces the graph falls into once the appliances are taken out.
        Map<Long, Integer> pieces = appliances.isEmpty() ? Map.of() : piecesWithout(appliances);
        for (SnmpDevice dev : devices) {
            // The far end of a tunnel is an anchor.
            if (dev.getNeighbors() != null) {
                for (Connection c : dev.getNeighbors()) {
                    SnmpDevice far = c.getDestDevice();
                    // The far end must be in the graph and the local end of the connection must be
                    // a tunnel interface.
                    if (far != null && graph.contains(far.getId()) && isTunnel(dev, c)) {
                        roots.add(far.getId());
                    }
                }
            }
            if (appliances.contains(dev.getId())) {
                // Adds the neighbours on different sides of an appliance that actually splits the
                // network.
                roots.addAll(sidesSeparatedBy(dev, appliances, pieces));
            }
        }
        return roots;
    }

    /** What the network falls into once its appliances conduct nothing. */
    private Map<Long, Integer> piecesWithout(Set<Long> appliances) {
        Map<Long, Integer> pieces = new HashMap<>();
        int piece = 0;
        // Each non-appliance device not yet labelled starts a new piece number; appliances are
        // never labelled, so lookups for them give null.
        for (Long start : graph.deviceIds()) {
            if (appliances.contains(start) || pieces.containsKey(start)) {
                continue;
            }
            int current = piece++;
            Deque<Long> queue = new ArrayDeque<>();
            pieces.put(start, current);
            queue.add(start);
            while (!queue.isEmpty()) {
                for (Long far : graph.adjacent(queue.poll())) {
                    // putIfAbsent both tests and labels, so each device is queued at most once.
                    // For A - S - B with S an appliance, A gets piece 0 and B piece 1.
                    if (!appliances.contains(far) && pieces.putIfAbsent(far, current) == null) {
                        queue.add(far);
                    }
                }
            }
        }
        return pieces;
    }

    private Set<Long> sidesSeparatedBy(SnmpDevice appliance, Set<Long> appliances,
                                       Map<Long, Integer> pieces) {
        Set<Long> sides = new TreeSet<>();
        for (Long far : graph.adjacent(appliance.getId())) {
            SnmpDevice dev = graph.device(far);
            // Only position-tiered neighbours that are not appliances themselves count as sides.
            if (DeviceTypes.takesTierFromPosition(dev.getType()) && !appliances.contains(far)) {
                // A stub hanging off the far side that reaches nothing but
                // the appliances is not on the far side.
                if (reachesMoreThanTheAppliances(far, appliances)) {
                    sides.add(far);
                }
            }
        }
        // An appliance with fewer than two real sides separates nothing.
        if (sides.size() < 2) {
            return Set.of();
        }
        Integer first = pieces.get(sides.iterator().next());
        for (Long side : sides) {
            // Any two sides in different pieces return every side; sides X, Y, Z in pieces 0, 0, 1
            // yield all three.
            if (!Objects.equals(first, pieces.get(side))) {
                return sides;
            }
        }
        // All sides in one piece means a path around the appliance exists, so it anchors nothing.
        return Set.of();
    }

    private boolean reachesMoreThanTheAppliances(Long side, Set<Long> appliances) {
        // The appliance itself is in the set, so a neighbour whose only links are to appliances
        // returns false.
        for (Long far : graph.adjacent(side)) {
            if (!appliances.contains(far)) {
                return true;
            }
        }
        return false;
    }

    /** Devices an operator already pinned at core. */
    private Set<Long> pinnedBoundaries() {
        Set<Long> pinned = new TreeSet<>();
        for (SnmpDevice dev : devices) {
            if (dev.getTier() == DeviceTier.CORE && graph.contains(dev.getId())) {
                pinned.add(dev.getId());
            }
        }
        return pinned;
    }

    /**
     * Devices an operator pinned at spine or access, each at its tier's
     * depth.
     */
    private Map<Long, Integer> depthPins() {
        Map<Long, Integer> pins = new TreeMap<>();
        for (SnmpDevice dev : devices) {
            DeviceTier tier = dev.getTier();
            // && binds tighter than ||, so a device is skipped when its tier is neither spine nor
            // access, or when it is absent from the graph.
            if (tier != DeviceTier.SPINE && tier != DeviceTier.ACCESS || !graph.contains(dev.getId())) {
                continue;
            }
            pins.put(dev.getId(), tier.getDepth());
        }
        return pins;
    }

    /** Whether the connection leaves through a tunnel interface (ifType 131 or 150). */
    private static boolean isTunnel(SnmpDevice dev, Connection con) {
        // A device with no interface table, or no entry for the source ifIndex, is never treated
        // as a tunnel.
        if (dev.getIfEntries() == null) {
            return false;
        }
        IfEntry e = dev.getIfEntries().get(con.getSrcIfIndex());
        if (e == null) {
            return false;
        }
        return e.getType() == 131 || e.getType() == 150;
    }

    /**
     * Writes the winning tier to each device that has none yet and counts
     * where the mechanisms agree.
     */
    private Summary apply() {
        int gateway = 0;
        int aggregation = 0;
        int depth = 0;
        int agreed = 0;
        int disagreed = 0;
        int shapeAgreed = 0;
        int shapeDisagreed = 0;
        // Ensures each id feeds the counters once, while every duplicate record can still receive
        // a tier.
        Set<Long> counted = new HashSet<>();
        for (SnmpDevice dev : devices) {
            boolean first = counted.add(dev.getId());
            DeviceTier fromGateway = gatewayTiers.get(dev.getId());
            DeviceTier fromAggregation = aggregationTiers.get(dev.getId());
            DeviceTier fromDepth = depthTiers.get(dev.getId());
            // Agreement is counted only where both mechanisms produced a tier.
            if (first && fromGateway != null && fromDepth != null) {
                if (fromGateway == fromDepth) {
                    agreed++;
                } else {
                    disagreed++;
                    if (log.isDebugEnabled()) {
                        log.debug("Hierarchy: " + describe(dev) + " is "
                                + DeviceTier.toValue(fromGateway) + " by gateway evidence but "
                                + DeviceTier.toValue(fromDepth) + " by depth; gateway evidence wins");
                    }
                }
            }
            if (first && fromAggregation != null && fromDepth != null) {
                if (fromAggregation == fromDepth) {
                    shapeAgreed++;
                } else {
                    shapeDisagreed++;
                    if (log.isDebugEnabled()) {
                        log.debug("Hierarchy: " + describe(dev) + " is "
                                + DeviceTier.toValue(fromAggregation) + " by what it fronts but "
                                + DeviceTier.toValue(fromDepth) + " by depth; the aggregation sets win");
                    }
                }
            }
            // Gateway evidence beats aggregation, which beats depth.
            DeviceTier tier = fromGateway != null ? fromGateway : fromAggregation != null ? fromAggregation : fromDepth;
            // Skips when no mechanism proposed a tier, the record already has one, or its type
            // does not take its tier from position.
            if (tier == null || (dev.getTier() != null || !DeviceTypes.takesTierFromPosition(dev.getType()))) {
                continue;
            }
            // The source follows the same precedence as the tier choice above.
            TierSource source = fromGateway != null ? TierSource.GATEWAY
                    : fromAggregation != null ? TierSource.AGGREGATION : TierSource.DEPTH;
            if (first) {
                switch (source) {
                    case GATEWAY: gateway++; break;
                    case AGGREGATION: aggregation++; break;
                    default: depth++; break;
                }
            }
            dev.setTier(tier, source);
            if (log.isDebugEnabled()) {
                log.debug("Hierarchy: " + describe(dev) + " -> " + tier.getValue() + " by " + source.getValue());
            }
        }
        // Must run after the writes above so it sees which graph records are still untiered.
        collectUnresolved();
        // Fallback, service and propagation counts start at zero and are filled in by the with
        // methods in run.
        return new Summary(graph.size(), graph.components().size(), gateway, aggregation, depth,
                agreed, disagreed, shapeAgreed, shapeDisagreed, leafDisagreed, unresolved.size(), 0, 0, 0);
    }

    /** Devices all three rules left unclassified. */
    private void collectUnresolved() {
        // Walks graph ids, one per device, so duplicate input records are not counted twice.
        for (Long id : graph.deviceIds()) {
            SnmpDevice dev = graph.device(id);
            if (dev.getTier() == null && DeviceTypes.takesTierFromPosition(dev.getType())) {
                unresolved.add(id);
            }
        }
        if (!unresolved.isEmpty() && log.isDebugEnabled()) {
            for (Long id : unresolved) {
                log.debug("Hierarchy: " + describe(graph.device(id)) + " placed by neither mechanism");
            }
        }
    }

    private static String describe(SnmpDevice dev) {
        // Prints the id in hex beside the address and type for the debug lines.
        return "dev=" + Long.toHexString(dev.getId()) + " "
                + InetAddresses.toAddrString(dev.getAddress()) + " type=" + dev.getType();
    }

    record Summary(int devices, int components, int byGateway, int byAggregation, int byDepth,
                   int agreed, int disagreed, int shapeAgreed, int shapeDisagreed,
                   int leafDisagreed, int unresolved, int byFallback, int byService,
                   int byPropagation) {

        /**
         * Returned when detection is disabled or the graph is empty.
         */
        static final Summary NONE = new Summary(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        /**
         * Each with method copies the summary and replaces one count, leaving the others as they
         * were.
         */
        Summary withFallback(int placed) {
            return new Summary(devices, components, byGateway, byAggregation, byDepth,
                    agreed, disagreed, shapeAgreed, shapeDisagreed, leafDisagreed,
                    unresolved, placed, byService, byPropagation);
        }

        Summary withService(int placed) {
            return new Summary(devices, components, byGateway, byAggregation, byDepth,
                    agreed, disagreed, shapeAgreed, shapeDisagreed, leafDisagreed,
                    unresolved, byFallback, placed, byPropagation);
        }

        Summary withPropagation(int placed) {
            return new Summary(devices, components, byGateway, byAggregation, byDepth,
                    agreed, disagreed, shapeAgreed, shapeDisagreed, leafDisagreed,
                    unresolved, byFallback, byService, placed);
        }

        @Override
        public String toString() {
            // One-line form of every count, suitable for a single log entry.
            return "graph=" + devices + " components=" + components
                    + " placed: gateway=" + byGateway + " aggregation=" + byAggregation
                    + " depth=" + byDepth + " fallback=" + byFallback + " service=" + byService
                    + " propagated=" + byPropagation + " agreed=" + agreed
                    + " disagreed=" + disagreed + " shape-agreed=" + shapeAgreed
                    + " shape-disagreed=" + shapeDisagreed
                    + " leaf-disagreed=" + leafDisagreed + " unresolved=" + unresolved;
        }
    }
}
