package com.lanvovel.updater.agent.snmp.tier;

import com.google.common.net.InetAddresses;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.snmp.Connection;
import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.DiscoveryType;
import com.lanvovel.updater.agent.snmp.IfEntry;
import com.lanvovel.updater.agent.snmp.IpNetwork;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.SnmpHelper;
import com.lanvovel.updater.agent.snmp.Subnet;
import com.lanvovel.updater.agent.snmp.TierSource;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Assigns device tiers (endpoint, edge and the rest) from the device types,
 * BGP sessions, forwarding routes and the discovered topology.
 * <p>
 * Each {@code classify} call builds its own instance; the indexes it assembles
 * (inventory, gateway evidence, access detector, topology) live only within
 * that call.
 */
public final class DeviceTierClassifier {

    private static final Log log = LogFactory.getLog(DeviceTierClassifier.class);

    /**
     * System property that switches the route-based edge fallback off when set
     * to a non-zero value.
     */
    private static final String ROUTE_FALLBACK_DISABLED_PROPERTY =
            "snmpDeviceTierRouteFallbackDisabled";

    private final List<SnmpDevice> devices;
    private final Inventory inventory;
    private int bgpEdges;
    private AccessDetector accessDetector;
    private GatewayEvidence gateways;
    private TopologyGraph topology;

    private DeviceTierClassifier(List<SnmpDevice> devices) {
        this.devices = devices;
        this.inventory = Inventory.build(devices);
    }

    /**
     * Assigns device tiers in place: overrides first, then endpoints by type,
     * edges by BGP (or by routes when BGP finds none), the hierarchy and the
     * tiers the devices announce; what is left gets the floor, and the state's
     * memory restores the previous readings.
     */
    public static void classify(List<SnmpDevice> devices,
                                Map<InetAddress, DeviceTier> overrides,
                                TierState state,
                                String agentName,
                                ILogService logService) {
        classifyAndAudit(devices, overrides, state, agentName, logService);
    }

    /**
     * Same as above, without the tier state.
     */
    public static void classify(List<SnmpDevice> devices,
                                Map<InetAddress, DeviceTier> overrides,
                                String agentName,
                                ILogService logService) {
        classify(devices, overrides, null, agentName, logService);
    }

    static OverrideAudit classifyAndAudit(List<SnmpDevice> devices,
                                          Map<InetAddress, DeviceTier> overrides,
                                          String agentName,
                                          ILogService logService) {
        return classifyAndAudit(devices, overrides, null, agentName, logService);
    }

    /**
     * Classifies one device set, logs the outcome and returns the override audit.
     *
     * @param state     the previous cycles' readings of these devices; {@code null}
     *                  switches the memory off
     * @param overrides the device-address to tier map, may be empty or null
     */
    static OverrideAudit classifyAndAudit(List<SnmpDevice> devices,
                                          Map<InetAddress, DeviceTier> overrides,
                                          TierState state,
                                          String agentName,
                                          ILogService logService) {
        // A null or empty list returns the empty audit at once, so nothing is sorted, remembered
        // or logged for that cycle.
        if (devices == null || devices.isEmpty()) {
            return OverrideAudit.NONE;
        }
        long started = System.nanoTime();
        // work on a copy so the caller's list keeps its order
        List<SnmpDevice> devicesList = new ArrayList<>(devices);
        // stable order by device id: the agents of one device end up side by side
        devicesList.sort(SnmpHelper::compareById);
        DeviceTierClassifier classifier = new DeviceTierClassifier(devicesList);

        // stages report what they learned; the loggers below speak once
        OverrideAudit audit = OverrideAudit.NONE;
        int overridden = 0;
        int staleOverrides = 0;
        int endpoints = 0;
        int edgeByBgpCount = 0;
        int edgeByRouteCount = 0;
        HierarchyDetector.Summary hierarchy = HierarchyDetector.Summary.NONE;
        // a failing stage is logged; the floor and the memory still settle this cycle
        try {
            TierOverrides.Result applied = TierOverrides.apply(devicesList, overrides,
                    agentName, logService);
            overridden = applied.assigned();
            // overrides that went stale since the previous cycle
            staleOverrides = state != null && overrides != null
                    ? state.overrides().review(overrides.keySet(), applied.rejected(),
                            agentName, logService) : 0;
            // The audit is taken after the overrides are applied, so the later stages record their
            // disagreements against those tiers.
            audit = OverrideAudit.of(devicesList);
            endpoints = classifier.classifyEndpoints(audit);
            int bgpQualified = classifier.classifyEdgesByBgp(audit);
            // bgpQualified counts every device with an external BGP peer, including ones already
            // tiered, while bgpEdges counts only the edges newly set here. So a device with an
            // override that also has an external BGP peer still suppresses the route fallback.
            edgeByBgpCount = classifier.bgpEdges;
            if (bgpQualified == 0) {
                edgeByRouteCount = classifier.classifyEdgesByRoute(audit);
            }
            // The hierarchy runs after both edge passes, so the edges they set are visible to it.
            hierarchy = classifier.detectHierarchy(audit);
            // tiers the devices announce themselves
            AnnouncedTiers.assign(devicesList);
        } catch (Exception e) {
            classificationFailed(agentName, logService, e);
        }
        // The floor runs even after a failed stage, so every device leaves with a tier unless the
        // floor leaves it unset.
        int defaulted = UnplacedTiers.assign(devicesList);
        // The ambiguous set is computed once, and the same set is passed to restore and to
        // remember, so both sides skip the same addresses.
        Set<InetAddress> ambiguous = state != null
                ? TierMemory.ambiguousAddresses(devicesList) : Set.of();
        // The order matters: restore, then sync the agents, then remember. The memory then stores
        // the tier the agents agreed on, not one agent's own reading.
        int remembered = state != null ? state.tiers().restore(devicesList, ambiguous) : 0;
        // the agents of one device share the tier of the strongest one
        syncAgentsOfOneDevice(devicesList);
        if (state != null) {
            state.tiers().remember(devicesList, ambiguous);
        }
        // This runs after the sync, so a far end's tier never depends on which agent of that
        // device was read.
        FarEndTiers farEnds = classifier.classifyFarEnds();
        classifier.logSummary(overridden, staleOverrides, endpoints,
                edgeByBgpCount, edgeByRouteCount, defaulted, started);
        classifier.logMemory(state != null ? state.tiers() : null, remembered);
        classifier.logFarEnds(farEnds);
        classifier.logHierarchy(hierarchy);
        classifier.logGatewayEvidence();
        classifier.logAccessEvidence();
        audit.log();
        return audit;
    }

    /**
     * Gives every agent of one device the tier of the strongest of them.
     * {@code devicesList} must be grouped by device id.
     */
    static void syncAgentsOfOneDevice(List<SnmpDevice> devicesList) {
        // This walks runs of equal ids. Example: ids [5, 5, 7] sync the run at positions 0 to 1
        // and skip 7, which stands alone.
        int from = 0;
        while (from < devicesList.size()) {
            long id = devicesList.get(from).getId();
            int to = from + 1;
            while (to < devicesList.size() && devicesList.get(to).getId() == id) {
                to++;
            }
            if (to - from > 1) {
                syncTiers(devicesList.subList(from, to));
            }
            from = to;
        }
    }

    /** Copies the strongest agent's tier and source to every other agent. */
    private static void syncTiers(List<SnmpDevice> agents) {
        SnmpDevice source = null;
        for (SnmpDevice dev : agents) {
            // Agents without a tier never become the source. On equal strength the first agent in
            // list order wins, because stronger must hold strictly.
            if (dev.getTier() != null && (source == null || stronger(dev, source))) {
                source = dev;
            }
        }
        if (source == null) {
            return;
        }
        for (SnmpDevice dev : agents) {
            // two agents may hold one tier with different sources - equalise both
            if (dev != source && (dev.getTier() != source.getTier()
                    || dev.getTierSource() != source.getTierSource())) {
                if (log.isDebugEnabled()) {
                    log.debug("Tier of another agent of one device: " + describe(dev)
                            + " takes " + source.getTierValue() + " from "
                            + InetAddresses.toAddrString(source.getAddress()));
                }
                dev.setTier(source.getTier(), source.getTierSource());
            }
        }
    }

    // true when dev's tier source outranks the one of than; any source outranks none
    private static boolean stronger(SnmpDevice dev, SnmpDevice than) {
        // When both sources are null this returns false, so the earlier agent stays the source.
        if (than.getTierSource() == null) {
            return dev.getTierSource() != null;
        }
        return than.getTierSource().weakerThan(dev.getTierSource());
    }

    /**
     * Classifies without overrides, tier state or log service.
     */
    public static void classify(List<SnmpDevice> devices) {
        classify(devices, null, null, null);
    }

    private int classifyEndpoints(OverrideAudit audit) {
        int classified = 0;
        for (SnmpDevice dev : devices) {
            if (!DeviceTypes.matches(dev.getType(), DeviceTypes.ENDPOINT)) {
                continue;
            }
            // Endpoint counting covers only tiers set here; overridden endpoints are left to the
            // audit.
            if (dev.getTier() != null) {
                // a tier assigned earlier stays; the audit records the
                // disagreement
                audit.record(dev, DeviceTier.ENDPOINT);
                continue;
            }
            dev.setTier(DeviceTier.ENDPOINT, TierSource.TYPE);
            classified++;
            if (log.isTraceEnabled()) {
                log.trace("Tier endpoint: " + describe(dev));
            }
        }
        return classified;
    }

    /**
     * Marks routing-capable devices with an external BGP peer as edge.
     * Returns how many devices qualified; the newly set edges are counted in
     * {@code bgpEdges}.
     */
    private int classifyEdgesByBgp(OverrideAudit audit) {
        int qualified = 0;
        for (SnmpDevice dev : devices) {
            if (!isEdgeByBgp(dev)) {
                continue;
            }
            qualified++;
            if (dev.getTier() == null) {
                dev.setTier(DeviceTier.EDGE, TierSource.PERIMETER);
                bgpEdges++;
            } else {
                // the earlier tier stays; the audit records the disagreement
                audit.record(dev, DeviceTier.EDGE);
            }
        }
        return qualified;
    }

    /**
     * Route-based fallback, run when no device qualified by BGP:
     * routing-capable devices with a forwarding route to an external far end
     * become edge. A non-zero {@link #ROUTE_FALLBACK_DISABLED_PROPERTY}
     * switches it off.
     */
    private int classifyEdgesByRoute(OverrideAudit audit) {
        // The property defaults to 0, so the fallback runs unless it is set to a non-zero value.
        if (SnmpHelper.getSystemIntProperty(ROUTE_FALLBACK_DISABLED_PROPERTY, 0) != 0) {
            return 0;
        }
        // The message separates "BGP seen but none external" from "no BGP connection at all".
        log.info(hasBgpConnections()
                ? "No external BGP session found, applying the route-based edge fallback"
                : "No BGP sessions were discovered at all - BGP polling may be disabled"
                        + " - applying the route-based edge fallback");
        int classified = 0;
        for (SnmpDevice dev : devices) {
            if (!isEdgeByRoute(dev)) {
                continue;
            }
            if (dev.getTier() != null) {
                // the earlier tier stays; the audit records the disagreement
                audit.record(dev, DeviceTier.EDGE);
                continue;
            }
            dev.setTier(DeviceTier.EDGE, TierSource.PERIMETER);
            classified++;
        }
        return classified;
    }

    /**
     * Runs after the edge passes, so the edges found there are already set.
     */
    private HierarchyDetector.Summary detectHierarchy(OverrideAudit audit) {
        // Gateway evidence is passed as a supplier, so it is built only if the detector asks for
        // it.
        return HierarchyDetector.detect(devices, accessDetector(),
                audit, this::gateways, topology());
    }

    /**
     * Sets the far-end tier of every neighbor connection. Runs after all
     * devices have their tiers; the {@link FarEndTiers} summary is returned
     * for logging.
     */
    private FarEndTiers classifyFarEnds() {
        FarEndTiers farEnds = FarEndTiers.build(devices, inventory);
        for (SnmpDevice dev : devices) {
            if (dev.getNeighbors() == null) {
                continue;
            }
            for (Connection con : dev.getNeighbors()) {
                con.setDestTier(farEnds.tierOf(dev, con));
            }
        }
        return farEnds;
    }

    /**
     * Logs how many tiers the memory held, when it held any or at debug level.
     */
    private void logMemory(TierMemory memory, int held) {
        if (memory == null || !log.isInfoEnabled()) {
            return;
        }
        // At info level this stays silent when nothing was held, unless debug is on.
        if (held > 0 || log.isDebugEnabled()) {
            log.info("Device tier memory: held " + held + " of " + devices.size()
                    + " at the previous cycle's reading, remembering " + memory.size()
                    + " devices");
        }
    }

    /**
     * Logs the far-end summary of the run.
     */
    private void logFarEnds(FarEndTiers farEnds) {
        if (log.isInfoEnabled()) {
            log.info("Device tier far ends: " + farEnds);
        }
    }

    /**
     * The lazy indexes are built at most once per classify call. gateways() builds the topology
     * first when it is still missing.
     */
    private AccessDetector accessDetector() {
        if (accessDetector == null) {
            accessDetector = AccessDetector.build(devices);
        }
        return accessDetector;
    }

    private GatewayEvidence gateways() {
        if (gateways == null) {
            gateways = GatewayEvidence.build(devices, topology());
        }
        return gateways;
    }

    private TopologyGraph topology() {
        if (topology == null) {
            topology = TopologyGraph.build(devices);
        }
        return topology;
    }

    /**
     * Logs a failed classification locally and, when there is a log service,
     * as a warning there.
     */
    static void classificationFailed(String agentName, ILogService logService, Exception cause) {
        log.warn("Device tier classification failed; the floor and the memory settle this cycle", cause);
        if (logService != null) {
            logService.warn(500, "snmp.tier.classification.failed",
                    new Object[]{agentName, String.valueOf(cause)});
        }
    }

    private void logHierarchy(HierarchyDetector.Summary summary) {
        if (summary.devices() > 0) {
            log.info("Device tier hierarchy: " + summary);
        }
    }

    /**
     * Logs what the FHRP and route gateway sources found, and the addresses
     * and next hops they could not place.
     */
    private void logGatewayEvidence() {
        if (!log.isInfoEnabled()) {
            return;
        }
        FhrpGateways fhrp = gateways().fhrp();
        RouteGateways routes = gateways().routes();
        int routedDevices = 0;
        int routedSubnets = 0;
        int bareInterfaces = 0;
        int unprovided = 0;
        // The subnets are computed once, before the loop, and shared by every device's next-hop
        // count.
        Collection<Subnet> served = allTerminatedSubnets();
        // Each device is counted once, however many agents reported it.
        for (SnmpDevice dev : oneRecordPerDevice(devices)) {
            if (dev.getLocalSubnets() != null) {
                routedDevices++;
                routedSubnets += dev.getLocalSubnets().size();
            }
            bareInterfaces += prefixlessAddresses(dev);
            unprovided += unmanagedNextHops(dev, served);
        }
        log.info(String.format("Device tier gateways: fhrp polled=%d participants=%d "
                        + "active=%d subnets=%d addresses=%d; routes polled=%d local=%d "
                        + "resolved=%d unresolved=%d inferred=%d; interface addresses "
                        + "without a prefix=%d; next hops outside every known subnet=%d",
                fhrp.polled(), fhrp.participants().size(), countActive(fhrp),
                fhrp.fhrpSubnets().size(), fhrp.gatewayAddresses().size(),
                routedDevices, routedSubnets, routes.resolved(), routes.unresolved().size(),
                routes.inferred().size(), bareInterfaces, unprovided));
        if (log.isDebugEnabled() && !routes.unresolved().isEmpty()) {
            // more than one router sits in such a subnet, so no single address
            // is the gateway
            log.debug("Device tier gateways: subnets with more than one router, so "
                    + "no single gateway: " + routes.unresolved());
        }
    }

    private int countActive(FhrpGateways fhrp) {
        Set<Long> active = new HashSet<>();
        for (SnmpDevice dev : devices) {
            if (fhrp.isActiveGateway(dev)) {
                active.add(dev.getId());
            }
        }
        return active.size();
    }

    /**
     * Counts the device's interface addresses with no prefix length.
     */
    private static int prefixlessAddresses(SnmpDevice dev) {
        if (dev.getIfEntries() == null) {
            return 0;
        }
        int count = 0;
        for (IfEntry e : dev.getIfEntries().values()) {
            if (e.getNetworks() == null) {
                continue;
            }
            for (IpNetwork n : e.getNetworks()) {
                // A prefix length of 0 is what counts as an interface address without a prefix.
                if (n.getPrefixLength() == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Terminated subnets of every device in the run, keyed to dedupe. */
    private Collection<Subnet> allTerminatedSubnets() {
        // Keying by string merges a subnet that several devices terminate into one entry.
        Map<String, Subnet> all = new TreeMap<>();
        for (SnmpDevice dev : devices) {
            all.putAll(Subnets.terminatedSubnets(dev));
        }
        return all.values();
    }

    /**
     * Counts the device's forwarding next hops that are neither a polled
     * device, nor in the inventory, nor inside any terminated subnet.
     */
    private int unmanagedNextHops(SnmpDevice dev, Collection<Subnet> served) {
        if (dev.getNeighbors() == null) {
            return 0;
        }
        int count = 0;
        for (Connection con : dev.getNeighbors()) {
            // Only forwarding routes whose far end resolved to no polled device are candidates.
            if (con.getType() == DiscoveryType.IP_FORWARDING && con.getDestDevice() == null
                    && !inventory.containsFarEnd(con)
                    && !Subnets.anyContains(served, con.getDestAddress())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Logs how many bridges face hosts, with the per-device evidence at debug
     * level.
     */
    private void logAccessEvidence() {
        if (!log.isInfoEnabled()) {
            return;
        }
        AccessDetector detector = accessDetector();
        int bridges = 0;
        int facingHosts = 0;
        int hostPorts = 0;
        int uplinkPorts = 0;
        int noSignal = 0;
        // count each device once
        for (SnmpDevice dev : oneRecordPerDevice(devices)) {
            AccessEvidence evidence = detector.evidence(dev);
            if (evidence == AccessEvidence.NONE) {
                continue;
            }
            bridges++;
            hostPorts += evidence.hostPortCount();
            uplinkPorts += evidence.uplinkCount();
            noSignal += evidence.noSignalCount();
            if (evidence.access()) {
                facingHosts++;
            }
            if (log.isDebugEnabled()) {
                log.debug("Access evidence: " + describe(dev) + " " + evidence
                        + " " + evidence.ports());
            }
        }
        if (bridges > 0) {
            log.info(String.format("Access evidence: bridges=%d facingHosts=%d "
                            + "ports: host=%d uplink=%d noSignal=%d",
                    bridges, facingHosts, hostPorts, uplinkPorts, noSignal));
        }
    }

    private boolean hasBgpConnections() {
        for (SnmpDevice dev : devices) {
            if (dev.getNeighbors() == null) {
                continue;
            }
            for (Connection con : dev.getNeighbors()) {
                if (con.getType() == DiscoveryType.BGP) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isEdgeByBgp(SnmpDevice dev) {
        if (!DeviceTypes.matches(dev.getType(), DeviceTypes.ROUTING_CAPABLE)) {
            return false;
        }
        // The connections are examined in sorted order, so the connection logged as the reason is
        // the same from run to run.
        for (Connection con : sortedConnections(dev)) {
            if (con.getType() != DiscoveryType.BGP) {
                continue;
            }
            if (isInternalBgp(con)) {
                // The BGP pass skips only sessions known to be internal. Any other session is
                // still checked against the inventory and the perimeter.
                continue; // IBGP - not a domain boundary
            }
            if (inventory.containsFarEnd(con)) {
                continue; // the far end is in the inventory
            }
            if (Perimeter.isExternal(dev, con)) {
                logEdge(dev, con, "BGP");
                return true;
            }
        }
        return false;
    }

    boolean isEdgeByRoute(SnmpDevice dev) {
        if (!DeviceTypes.matches(dev.getType(), DeviceTypes.ROUTING_CAPABLE)) {
            return false;
        }
        for (Connection con : sortedConnections(dev)) {
            if (con.getType() != DiscoveryType.IP_FORWARDING) {
                continue;
            }
            if (inventory.containsFarEnd(con)) {
                continue;
            }
            if (Perimeter.isExternal(dev, con)) {
                logEdge(dev, con, "route");
                return true;
            }
        }
        return false;
    }

    private static boolean isInternalBgp(Connection con) {
        // An AS of 0 or a placeholder AS never makes a session internal, even when both sides
        // match.
        return con.getSrcAs() != 0 && !BgpAsn.isPlaceholder(con.getSrcAs())
                && con.getSrcAs() == con.getDestAs();
    }

    private static List<Connection> sortedConnections(SnmpDevice dev) {
        if (dev.getNeighbors() == null) {
            return List.of();
        }
        // The sort works on a copy, so the device's own neighbor list keeps its order.
        List<Connection> connections = new ArrayList<>(dev.getNeighbors());
        // stable examination order: the decision must not depend on the
        // order the connections arrived in
        connections.sort(SnmpHelper::compareConnections);
        return connections;
    }

    private void logEdge(SnmpDevice dev, Connection con, String via) {
        if (log.isDebugEnabled()) {
            log.debug("Tier edge: " + describe(dev) + " via " + via
                    + " peer=" + InetAddresses.toAddrString(con.getDestAddress())
                    + " as=" + con.getDestAs()
                    + " ifIdx=" + con.getSrcIfIndex()
                    + " ifType=" + Perimeter.ifType(dev, con.getSrcIfIndex())
                    + " class=" + AddressClassifier.classify(con.getDestAddress()));
        }
    }

    private static String describe(SnmpDevice dev) {
        // The id is printed in hex.
        return "dev=" + Long.toHexString(dev.getId())
                + " " + InetAddresses.toAddrString(dev.getAddress())
                + " type=" + dev.getType();
    }

    private void logSummary(int overridden, int staleOverrides, int endpoints,
                            int bgpEdges, int routeEdges, int defaulted, long started) {
        int edges = bgpEdges + routeEdges;
        // untiered and the device total are per device, not per agent record.
        List<SnmpDevice> perDevice = oneRecordPerDevice(devices);
        int untiered = 0;
        for (SnmpDevice dev : perDevice) {
            if (dev.getTier() == null) {
                untiered++;
            }
        }
        log.info(String.format("Device tier: endpoint=%d edge=%d (bgp=%d route=%d) override=%d stale=%d defaulted=%d untiered=%d of %d devices, inventory=%d addresses, in %dms",
                endpoints, edges, bgpEdges, routeEdges, overridden, staleOverrides,
                defaulted, untiered, perDevice.size(), inventory.size(),
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)));
        // When no edge was found, this logs the two likely causes.
        if (edges == 0) {
            log.info("No edge device found: the network is isolated from any external one, "
                    + "or its perimeter device is not being polled");
        }
        logSources();
    }

    /**
     * A device polled through several agents appears once per agent - count
     * it once. Keeps the first record per device id, in the given order.
     */
    static List<SnmpDevice> oneRecordPerDevice(List<SnmpDevice> devices) {
        // The first record per id is kept. After the sync, every agent of a device carries the
        // same tier and source, so any record stands for it.
        Set<Long> seen = new HashSet<>(devices.size());
        List<SnmpDevice> unique = new ArrayList<>(devices.size());
        for (SnmpDevice dev : devices) {
            if (seen.add(dev.getId())) {
                unique.add(dev);
            }
        }
        return unique;
    }

    /**
     * Logs how many devices got their tier from each source, in the enum's
     * order and without empty buckets.
     */
    private void logSources() {
        if (!log.isInfoEnabled()) {
            return;
        }
        // EnumMap iterates in declaration order, which fixes the order of the logged buckets.
        Map<TierSource, Integer> counts = new EnumMap<>(TierSource.class);
        for (SnmpDevice dev : oneRecordPerDevice(devices)) {
            if (dev.getTierSource() != null) {
                counts.merge(dev.getTierSource(), 1, Integer::sum);
            }
        }
        if (counts.isEmpty()) {
            return;
        }
        StringBuilder message = new StringBuilder("Device tier sources:");
        for (Map.Entry<TierSource, Integer> e : counts.entrySet()) {
            message.append(' ').append(e.getKey().getValue()).append('=').append(e.getValue());
        }
        log.info(message);
    }
}
