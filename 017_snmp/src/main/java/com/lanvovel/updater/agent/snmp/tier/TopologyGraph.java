package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.Connection;
import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.IfEntry;
import com.lanvovel.updater.agent.snmp.IpNetwork;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.SnmpHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The topology the discovery found, packaged for the classifier.
 */
final class TopologyGraph {

    private final Map<Long, SnmpDevice> devices;

    private final List<NavigableSet<Long>> components;

    private final Map<Long, Map<EdgeKind, NavigableSet<Long>>> adjacency;

    /** The far ends each device reaches over a point-to-point interface, see {@link #isTransitLink}. */
    private final Map<Long, NavigableSet<Long>> transit;

    private final Map<Long, NavigableSet<Long>> undirected;

    private final Map<Long, NavigableSet<Long>> routingPeers;

    private final Set<Long> facesEndpoint;

    /**
     * Keyed by identity, so only the sets handed out by components() hit the cache. An equal but
     * separate set builds new views.
     */
    private final Map<NavigableSet<Long>, Views> views = new IdentityHashMap<>();

    private PeerGroups peerGroups;

    private AccessDetector peerGroupsAccess;

    private RoutingBipartition routingSides;

    private TopologyGraph(Map<Long, SnmpDevice> devices, List<NavigableSet<Long>> components,
            Map<Long, Map<EdgeKind, NavigableSet<Long>>> adjacency,
            Map<Long, NavigableSet<Long>> undirected, Map<Long, NavigableSet<Long>> routingPeers,
            Map<Long, NavigableSet<Long>> transit, Set<Long> facesEndpoint) {
        this.devices = devices;
        this.components = components;
        this.adjacency = adjacency;
        this.undirected = undirected;
        this.routingPeers = routingPeers;
        this.transit = transit;
        this.facesEndpoint = facesEndpoint;
    }

    /**
     * Builds the graph of one classification run.
     */
    static TopologyGraph build(List<SnmpDevice> originDevices) {
        // Devices and their neighbours are visited in a defined order, so the graph comes out the
        // same on every run.
        List<SnmpDevice> ordered = new ArrayList<>(originDevices);
        // List.sort is stable, so among devices sharing an id, putIfAbsent below keeps the first
        // one in the input list.
        ordered.sort(SnmpHelper::compareById);

        Map<Long, SnmpDevice> devices = new LinkedHashMap<>();
        for (SnmpDevice dev : ordered) {
            if (isNode(dev)) {
                devices.putIfAbsent(dev.getId(), dev);
            }
        }

        Map<Long, Map<EdgeKind, NavigableSet<Long>>> adjacency = new LinkedHashMap<>();
        Map<Long, NavigableSet<Long>> undirected = new LinkedHashMap<>();
        Map<Long, NavigableSet<Long>> routingPeers = new LinkedHashMap<>();
        Map<Long, NavigableSet<Long>> transit = new LinkedHashMap<>();
        Set<Long> facesEndpoint = new TreeSet<>();
        // Every node gets its maps up front, so the get calls in the link loop and the walk below
        // never return null. Transit is filled lazily and read null-safely.
        for (Long id : devices.keySet()) {
            adjacency.put(id, new EnumMap<>(EdgeKind.class));
            undirected.put(id, new TreeSet<>());
            routingPeers.put(id, new TreeSet<>());
        }

        for (SnmpDevice agent : ordered) {
            // Connections are read from every device object but recorded under the kept node with
            // that id. Agents that are not nodes add no edges.
            SnmpDevice dev = devices.get(agent.getId());
            if (dev == null || agent.getNeighbors() == null) {
                continue;
            }
            List<Connection> connections = new ArrayList<>(agent.getNeighbors());
            connections.sort(SnmpHelper::compareConnections);
            for (Connection c : connections) {
                SnmpDevice far = c.getDestDevice();
                // A link back to the same id would make a node its own neighbour.
                if (far == null || far.getId() == dev.getId()) {
                    continue;
                }
                // A far end outside the graph is not a node, but a device facing an endpoint there
                // is remembered.
                if (!devices.containsKey(far.getId())) {
                    if (far.getTier() == DeviceTier.ENDPOINT) {
                        facesEndpoint.add(dev.getId());
                    }
                    continue;
                }
                EdgeKind kind = EdgeKind.of(c.getType());
                // Transit is judged on the reporting device's interface and recorded one way only,
                // from that device to the far end.
                if (isTransitLink(agent, c)) {
                    transit.computeIfAbsent(dev.getId(), k -> new TreeSet<>()).add(far.getId());
                }
                // The adjacency is directed: always from the reporting device, and the reverse
                // only under the rule below. Undirected and routing peer links are always recorded
                // both ways.
                link(adjacency, dev.getId(), far.getId(), kind);
                // The reverse direction is only added when both ends are routing capable.
                if (isRoutingCapable(dev) && isRoutingCapable(far)) {
                    link(adjacency, far.getId(), dev.getId(), kind);
                }
                undirected.get(dev.getId()).add(far.getId());
                undirected.get(far.getId()).add(dev.getId());
                if (kind == EdgeKind.L3) {
                    routingPeers.get(dev.getId()).add(far.getId());
                    routingPeers.get(far.getId()).add(dev.getId());
                }
            }
        }

        // connected components over the undirected adjacency
        List<NavigableSet<Long>> components = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        // Start ids come in ascending order and every smaller id is already placed. So each
        // component's start is its smallest member, and components come out ordered by it.
        for (Long start : devices.keySet()) {
            if (!seen.add(start)) {
                continue;
            }
            NavigableSet<Long> component = new TreeSet<>();
            component.add(start);
            Deque<Long> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                // Only node ids are ever queued, so the lookup always finds a set.
                for (Long n : undirected.get(queue.poll())) {
                    if (seen.add(n)) {
                        component.add(n);
                        queue.add(n);
                    }
                }
            }
            components.add(component);
        }
        return new TopologyGraph(devices, components, adjacency, undirected, routingPeers, transit,
                facesEndpoint);
    }

    /** Only fully managed devices that are not endpoints become nodes. */
    private static boolean isNode(SnmpDevice dev) {
        return dev.isFullyManaged() && dev.getTier() != DeviceTier.ENDPOINT;
    }

    /** Whether the device type is one of the routing capable types. */
    private static boolean isRoutingCapable(SnmpDevice dev) {
        return DeviceTypes.matches(dev.getType(), DeviceTypes.ROUTING_CAPABLE);
    }

    /** Idempotent, a parallel pair or a two-agent agreement is one adjacency. */
    private static void link(Map<Long, Map<EdgeKind, NavigableSet<Long>>> adjacency, long from,
            long to, EdgeKind kind) {
        adjacency.get(from).computeIfAbsent(kind, k -> new TreeSet<>()).add(to);
    }

    Set<Long> deviceIds() {
        return devices.keySet();
    }

    SnmpDevice device(long id) {
        return devices.get(id);
    }

    boolean contains(long id) {
        return devices.containsKey(id);
    }

    int size() {
        return devices.size();
    }

    List<NavigableSet<Long>> components() {
        return components;
    }

    /** The derived views over one component, built once. */
    Views views(NavigableSet<Long> component) {
        return views.computeIfAbsent(component, c -> Views.of(this, c));
    }

    /** The peer groups under the given access detector, rebuilt when the detector changes. */
    PeerGroups peerGroups(AccessDetector access) {
        // The detector is compared by reference and only the latest one's groups are kept.
        // Alternating detectors rebuild every time.
        if (peerGroups == null || peerGroupsAccess != access) {
            peerGroups = PeerGroups.build(this, access);
            peerGroupsAccess = access;
        }
        return peerGroups;
    }

    /** The routing sides, built once per graph. */
    RoutingBipartition routingSides() {
        if (routingSides == null) {
            routingSides = RoutingBipartition.build(this);
        }
        return routingSides;
    }

    /**
     * Whether the near end reaches the far end over a point-to-point interface.
     */
    boolean isTransitLink(long from, long to) {
        NavigableSet<Long> reached = transit.get(from);
        return reached != null && reached.contains(to);
    }

    /**
     * Whether the connection's source interface carries only point-to-point or host-route networks,
     * see {@link Subnets#isPointToPointOrHostRoute}. An interface without known networks does not
     * count.
     */
    private static boolean isTransitLink(SnmpDevice dev, Connection c) {
        if (dev.getIfEntries() == null) {
            return false;
        }
        IfEntry e = dev.getIfEntries().get(c.getSrcIfIndex());
        if (e == null || e.getNetworks() == null || e.getNetworks().isEmpty()) {
            return false;
        }
        // One broader network on the interface is enough to make it not transit.
        for (IpNetwork n : e.getNetworks()) {
            if (!Subnets.isPointToPointOrHostRoute(n)) {
                return false;
            }
        }
        return true;
    }

    /** An empty set rather than null, most ids have nothing of the kind. */
    NavigableSet<Long> neighbours(long id, EdgeKind kind) {
        // Ids outside the graph have no entry. The returned set is the graph's own, not a copy.
        Map<EdgeKind, NavigableSet<Long>> byKind = adjacency.get(id);
        if (byKind == null) {
            return Collections.emptyNavigableSet();
        }
        NavigableSet<Long> neighbours = byKind.get(kind);
        return neighbours != null ? neighbours : Collections.emptyNavigableSet();
    }

    NavigableSet<Long> adjacent(long id) {
        // Symmetric: when b is adjacent to a, a is adjacent to b.
        NavigableSet<Long> neighbours = undirected.get(id);
        return neighbours != null ? neighbours : Collections.emptyNavigableSet();
    }

    NavigableSet<Long> routingPeers(long id) {
        NavigableSet<Long> peers = routingPeers.get(id);
        return peers != null ? peers : Collections.emptyNavigableSet();
    }

    boolean facesEndpoint(long id) {
        return facesEndpoint.contains(id);
    }

}
