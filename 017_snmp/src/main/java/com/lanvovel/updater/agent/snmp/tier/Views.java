package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.Connection;
import com.lanvovel.updater.agent.snmp.SnmpDevice;

import java.net.InetAddress;
import java.util.Collection;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * The classifier's derived views over one component, built once and shared.
 *
 * <ul>
 *   <li><b>Classical</b> devices terminate at least one subnet.</li>
 *   <li><b>Routed</b> devices have an L3 neighbour in the graph whose address lies outside every
 *       subnet they terminate.</li>
 * </ul>
 */
final class Views {

    private final NavigableSet<Long> members = new TreeSet<>();

    private final NavigableSet<Long> classical = new TreeSet<>();

    private final NavigableSet<Long> routed = new TreeSet<>();

    private Views() {
    }

    NavigableSet<Long> members() {
        return members;
    }

    static Views of(TopologyGraph graph, Collection<Long> component) {
        Views views = new Views();
        for (Long id : component) {
            SnmpDevice dev = graph.device(id);
            // Component ids that are not nodes of the graph are skipped and appear in no view.
            if (dev == null) {
                continue;
            }
            views.members.add(id);
            if (!Subnets.terminated(dev).isEmpty()) {
                views.classical.add(id);
            }
            if (hasRoutedAdjacency(graph, dev)) {
                views.routed.add(id);
            }
        }
        return views;
    }

    /** Whether an L3 neighbour in the graph has an address outside the subnets the device terminates. */
    private static boolean hasRoutedAdjacency(TopologyGraph graph, SnmpDevice dev) {
        if (dev.getNeighbors() == null) {
            return false;
        }
        // Only links this device reports count. A link known only from the far end's side does not
        // make it routed.
        for (Connection c : dev.getNeighbors()) {
            if (EdgeKind.of(c.getType()) != EdgeKind.L3) {
                continue;
            }
            SnmpDevice far = c.getDestDevice();
            // The far end must be a node of the graph. Links to devices outside it are ignored.
            if (far == null || !graph.contains(far.getId())) {
                continue;
            }
            InetAddress address = c.getDestAddress();
            // A link without a destination address cannot show a routed adjacency.
            if (address != null && !Subnets.terminatesSubnetContaining(dev, address)) {
                return true;
            }
        }
        return false;
    }

    boolean isClassical(long id) {
        return classical.contains(id);
    }

    boolean isRouted(long id) {
        return routed.contains(id);
    }

    /**
     * Whether no member of the component has a routed adjacency.
     */
    boolean noRoutedFabric() {
        // Also true for an empty component.
        return routed.isEmpty();
    }

    @Override
    public String toString() {
        return "classical=" + classical.size() + " routed=" + routed.size();
    }

}
