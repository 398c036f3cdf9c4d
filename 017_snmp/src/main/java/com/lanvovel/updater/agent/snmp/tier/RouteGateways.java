package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.snmp.IfEntry;
import com.lanvovel.updater.agent.snmp.IpNetwork;
import com.lanvovel.updater.agent.snmp.LocalSubnet;
import com.lanvovel.updater.agent.snmp.RemoteRoute;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.Subnet;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
 * Finds the device that is the gateway for each of the subnets we know about.
 *
 * <p>A subnet's gateway is the single forwarding device that holds an address on it and has a
 * local route for it. Subnets with more than one such occupant are recorded as unresolved.
 * Subnets that no device terminates but that are reached through remote routes get the next hop
 * of such a route as their inferred gateway.</p>
 */
final class RouteGateways {

    private static final Log log = LogFactory.getLog(RouteGateways.class);

    private final NavigableMap<String, NavigableSet<Long>> gateways;
    private final NavigableSet<Long> resolved;
    private final NavigableSet<String> unresolved;
    private final NavigableMap<String, InetAddress> inferred;

    private RouteGateways(NavigableMap<String, NavigableSet<Long>> gateways, NavigableSet<Long> resolved,
            NavigableSet<String> unresolved, NavigableMap<String, InetAddress> inferred) {
        this.gateways = gateways;
        this.resolved = resolved;
        this.unresolved = unresolved;
        this.inferred = inferred;
    }

    /** Finds the gateway of each subnet, building the topology from the devices. */
    static RouteGateways build(List<SnmpDevice> devices) {
        // This builds a fresh topology from the same devices and then resolves against it.
        return build(devices, TopologyGraph.build(devices));
    }

    /**
     * Finds the gateways using the topology already built, resolving subnets within each connected
     * group of devices separately.
     */
    static RouteGateways build(List<SnmpDevice> devices, TopologyGraph graph) {
        NavigableMap<String, NavigableSet<Long>> gateways = new TreeMap<>();
        NavigableSet<Long> resolved = new TreeSet<>();
        NavigableSet<String> unresolved = new TreeSet<>();

        // Scopes are resolved independently, so one subnet key can gain a gateway in several
        // scopes. That is why each key maps to a set of device ids.
        for (List<SnmpDevice> scope : scopes(devices, graph)) {
            resolveWithin(scope, gateways, resolved, unresolved);
        }
        // Inferred gateways are computed over all devices at once, not per scope.
        return new RouteGateways(gateways, resolved, unresolved, inferGateways(devices));
    }

    /**
     * The groups of devices within which a subnet can be shared: every connected component of at
     * least two devices. Without any such component all devices are taken as a single group.
     */
    private static Collection<List<SnmpDevice>> scopes(List<SnmpDevice> devices, TopologyGraph graph) {
        Map<Long, Integer> componentOf = new HashMap<>();
        List<NavigableSet<Long>> components = graph.components();
        for (int i = 0; i < components.size(); i++) {
            // Single-device components are left out, so their devices count as placeless below.
            if (components.get(i).size() >= 2) {
                for (Long id : components.get(i)) {
                    componentOf.put(id, i);
                }
            }
        }
        // With no component of two or more devices, everything is resolved as one scope.
        if (componentOf.isEmpty()) {
            return List.of(devices);
        }

        /* Devices with no place in any component are added to every scope. */
        List<SnmpDevice> placeless = new ArrayList<>();
        Map<Integer, List<SnmpDevice>> scopes = new LinkedHashMap<>();
        for (SnmpDevice dev : devices) {
            Integer component = componentOf.get(dev.getId());
            if (component == null) {
                placeless.add(dev);
            } else {
                // LinkedHashMap keeps scopes in the order of the graph's components.
                scopes.computeIfAbsent(component, k -> new ArrayList<>()).add(dev);
            }
        }
        // Placeless devices join every scope, so one of them can be resolved as a gateway in more
        // than one scope.
        scopes.values().forEach(scope -> scope.addAll(placeless));
        return scopes.values();
    }

    private static void resolveWithin(List<SnmpDevice> devices,
            NavigableMap<String, NavigableSet<Long>> gateways, NavigableSet<Long> resolved,
            NavigableSet<String> unresolved) {
        /* Only host-bearing local subnets are walked, keyed by the subnet's text. */
        NavigableMap<String, Subnet> subnets = new TreeMap<>();
        for (SnmpDevice dev : devices) {
            if (dev.getLocalSubnets() == null) {
                continue;
            }
            for (LocalSubnet local : dev.getLocalSubnets()) {
                if (Subnets.isHostBearing(local.network(), local.prefixLength())) {
                    // When several devices report the same subnet key, the first device's
                    // LocalSubnet stands for it.
                    subnets.putIfAbsent(local.subnetKey(), local);
                }
            }
        }
        /* A subnet with several forwarding occupants is unresolved; a single occupant is its
         * gateway only when it also has a local route for the subnet. */
        for (Map.Entry<String, Subnet> entry : subnets.entrySet()) {
            String key = entry.getKey();
            Subnet subnet = entry.getValue();
            NavigableSet<Long> occupants = new TreeSet<>();
            NavigableSet<Long> claimants = new TreeSet<>();
            for (SnmpDevice dev : devices) {
                // Only forwarding devices count as occupants; others can sit in the subnet without
                // affecting it.
                if (!Subnets.forwards(dev) || !sitsIn(dev, subnet)) {
                    continue;
                }
                occupants.add(dev.getId());
                if (routesFor(dev, key)) {
                    claimants.add(dev.getId());
                }
            }
            // Two or more occupants make the key unresolved even if only one has a local route. A
            // key can also be unresolved in one scope and resolved in another.
            if (occupants.size() > 1) {
                unresolved.add(key);
            } else if (occupants.size() == 1 && claimants.contains(occupants.first())) {
                gateways.computeIfAbsent(key, k -> new TreeSet<>()).add(occupants.first());
                resolved.add(occupants.first());
            }
        }
    }

    /**
     * The next hop of the first host-bearing remote route found to each subnet that no device
     * terminates.
     */
    private static NavigableMap<String, InetAddress> inferGateways(List<SnmpDevice> devices) {
        NavigableSet<String> terminated = new TreeSet<>();
        /* Compared by value, so the same address in separately parsed objects counts once. */
        NavigableSet<byte[]> polledAddresses = new TreeSet<>(InetAddressUtils::compareAddresses);
        for (SnmpDevice dev : devices) {
            // Terminated subnets are gathered from every device first, so a route seen earlier can
            // never infer a gateway for a subnet a later device terminates.
            terminated.addAll(Subnets.terminated(dev));
            if (dev.getIfEntries() == null) {
                continue;
            }
            for (IfEntry e : dev.getIfEntries().values()) {
                if (e.getNetworks() != null) {
                    e.getNetworks().forEach(n -> polledAddresses.add(n.getIpAddress().getAddress()));
                }
            }
        }

        NavigableMap<String, InetAddress> inferred = new TreeMap<>();
        for (SnmpDevice dev : devices) {
            if (dev.getRemoteRoutes() == null) {
                continue;
            }
            for (RemoteRoute route : dev.getRemoteRoutes()) {
                /* A route to a single host is no evidence about a network. */
                if (!Subnets.isHostBearing(route.network(), route.prefixLength())) {
                    continue;
                }
                String key = route.subnetKey();
                if (terminated.contains(key)) {
                    continue;
                }
                // The first route wins, in device-list order and then route order. Later routes to
                // the same key are ignored.
                if (!inferred.containsKey(key)) {
                    inferred.put(key, route.nextHop());
                    if (log.isDebugEnabled() && polledAddresses.contains(route.nextHop().getAddress())) {
                        log.debug("Route gateways: inferred gateway of " + key + " is " + route.nextHop()
                                + ", which is itself polled - it should have shown a local route for the subnet");
                    }
                }
            }
        }
        return inferred;
    }

    /**
     * True when the device holds an address on the subnet that is neither point-to-point nor a host
     * route.
     */
    private static boolean sitsIn(SnmpDevice dev, Subnet subnet) {
        if (dev.getIfEntries() == null) {
            return false;
        }
        for (IfEntry e : dev.getIfEntries().values()) {
            if (e.getNetworks() == null) {
                continue;
            }
            for (IpNetwork n : e.getNetworks()) {
                // Point-to-point and host-route addresses are skipped, so a link address alone
                // never makes a device an occupant.
                if (Subnets.isPointToPointOrHostRoute(n)) {
                    continue;
                }
                if (subnet.containsAddressOf(n)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the device has a local route for the subnet. */
    private static boolean routesFor(SnmpDevice dev, String subnetKey) {
        if (dev.getLocalSubnets() == null) {
            return false;
        }
        for (LocalSubnet local : dev.getLocalSubnets()) {
            if (subnetKey.equals(local.subnetKey())) {
                return true;
            }
        }
        return false;
    }

    /** True when {@code dev} is the resolved gateway of at least one subnet. */
    boolean isResolvedGateway(SnmpDevice dev) {
        return resolved.contains(dev.getId());
    }

    /** The first gateway of a subnet that lies within {@code scope}, or {@code null}. */
    Long gatewayOf(String subnetKey, NavigableSet<Long> scope) {
        NavigableSet<Long> on = gateways.get(subnetKey);
        if (on == null) {
            return null;
        }
        // Ids come out in ascending order, so the lowest-numbered gateway within the scope is
        // returned.
        for (Long id : on) {
            if (scope.contains(id)) {
                return id;
            }
        }
        return null;
    }

    /** True when {@code dev} is a resolved gateway of the subnet. */
    boolean isGatewayOf(SnmpDevice dev, String subnetKey) {
        NavigableSet<Long> on = gateways.get(subnetKey);
        return on != null && on.contains(dev.getId());
    }

    /** The sole gateway of a subnet, or {@code null} when it has none or has several. */
    Long gatewayOf(String subnetKey) {
        NavigableSet<Long> on = gateways.get(subnetKey);
        // This returns null when the key resolved to different devices in different scopes.
        return on != null && on.size() == 1 ? on.first() : null;
    }

    /** The subnets whose gateway could not be determined. */
    NavigableSet<String> unresolved() {
        return unresolved;
    }

    /**
     * True when {@code dev} has a remote route whose next hop lies in the given subnet it
     * terminates but is not one of its own addresses.
     */
    boolean routesThroughAnother(SnmpDevice dev, String subnetKey) {
        if (dev.getRemoteRoutes() == null) {
            return false;
        }
        // The next hop is only checked against a subnet this device itself terminates. A key it
        // does not terminate gives false.
        Subnet subnet = Subnets.terminatedSubnets(dev).get(subnetKey);
        if (subnet == null) {
            return false;
        }
        for (RemoteRoute route : dev.getRemoteRoutes()) {
            InetAddress nextHop = route.nextHop();
            // A next hop on one of the device's own addresses does not count as routing through
            // another device.
            if (subnet.contains(nextHop) && !holdsAddress(dev, nextHop)) {
                return true;
            }
        }
        return false;
    }

    /** True when {@code from} forwards any traffic to an address {@code via} holds. */
    boolean routesVia(SnmpDevice from, SnmpDevice via) {
        if (from.getRemoteRoutes() == null) {
            return false;
        }
        for (RemoteRoute route : from.getRemoteRoutes()) {
            if (holdsAddress(via, route.nextHop())) {
                return true;
            }
        }
        return false;
    }

    private static boolean holdsAddress(SnmpDevice dev, InetAddress address) {
        if (dev.getIfEntries() == null) {
            return false;
        }
        for (IfEntry e : dev.getIfEntries().values()) {
            if (e.getNetworks() == null) {
                continue;
            }
            for (IpNetwork n : e.getNetworks()) {
                // The match is by InetAddress.equals, which compares address values.
                if (n.getIpAddress().equals(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The inferred gateway address of a subnet no device terminates, or {@code null} when none of
     * the devices routes toward it.
     */
    InetAddress inferredGatewayOf(String subnetKey) {
        return inferred.get(subnetKey);
    }

    /** The subnets with an inferred gateway, and that gateway's address. */
    NavigableMap<String, InetAddress> inferred() {
        return inferred;
    }

    /** The number of resolved gateway entries over all subnets. */
    int resolved() {
        // A key resolved in several scopes counts once per distinct device, so this can exceed the
        // number of keys.
        return gateways.values().stream().mapToInt(Set::size).sum();
    }

    /** True when no subnet at all was resolved, left unresolved or inferred. */
    boolean isEmpty() {
        return gateways.isEmpty() && unresolved.isEmpty() && inferred.isEmpty();
    }
}
