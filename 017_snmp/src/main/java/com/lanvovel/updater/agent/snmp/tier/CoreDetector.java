package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.TierSource;

import java.util.NavigableSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Places the CORE layer from what its neighbors prove, not from what its type
 * promises.
 *
 * First by peering with the whole aggregation layer, then by the local
 * evidence checked in CoreTest.
 */
final class CoreDetector {

    private static final Log log = LogFactory.getLog(CoreDetector.class);

    private final TopologyGraph graph;
    private final FhrpGateways fhrp;
    private final RouteGateways routes;
    /** Counts from the run, for the summary log line. */
    private final Counts counts = new Counts();

    private CoreDetector(TopologyGraph graph, FhrpGateways fhrp, RouteGateways routes) {
        this.graph = graph;
        this.fhrp = fhrp;
        this.routes = routes;
    }

    /**
     * Places every CORE the evidence proves and leaves the rest untouched.
     *
     * Out: the devices proven CORE, tagged BOUNDARY
     *
     * @return the number of devices placed
     */
    static int detect(TopologyGraph graph,
                      FhrpGateways fhrp,
                      RouteGateways routes) {
        // A fresh detector per call, so the summary counts cover this run only.
        CoreDetector detector = new CoreDetector(graph, fhrp, routes);
        int placed = detector.run();
        if (placed > 0) {
            log.info("Device tier boundary: " + detector);
        }
        return placed;
    }

    /**
     * Walks every connected component, one set of views each.
     *
     * Out: 'placed' counts the devices set to CORE
     */
    private int run() {
        int placed = 0;
        for (NavigableSet<Long> component : graph.components()) {
            // Views are taken once per component, before the loop places anything in it.
            Views views = graph.views(component);
            for (Long id : component) {
                SnmpDevice dev = graph.device(id);
                // Any existing tier is kept, including a CORE set earlier in this same loop.
                if (dev.getTier() != null) {
                    continue;
                }
                if (!DeviceTypes.takesTierFromPosition(dev.getType())) {
                    continue;
                }
                // The peering test is tried first and only where the component has a routed fabric
                boolean byPeering = !views.noRoutedFabric() && peersWithTheWholeAggregationLayer(dev, component);
                // Reached only after peering failed, so each placed device is counted under
                // exactly one reason.
                if (!byPeering && !CoreTest.isBoundary(dev, fhrp, routes, views)) {
                    continue;
                }
                
                dev.setTier(DeviceTier.CORE, TierSource.BOUNDARY);
                ++placed;
                if (byPeering) {
                   ++counts.byPeering;
                } 
                else {
                    ++counts.byLocalEvidence;
                }
                if(log.isDebugEnabled()) {
                    log.debug("Device tier boundary: dev=" + Long.toHexString(dev.getId())
                                      + " type=" + dev.getType()
                                      + " -> core, by " + (byPeering ? "peering" : "local evidence")
                                      + "; component " + views);
                }
            }
        }
        return placed;
    }

    /**
     * Tells whether the device peers with every SPINE device of its component.
     *
     * The component must have at least one SPINE and one ACCESS device, and the
     * candidate must not peer with any ACCESS device.
     *
     * @param dev       the candidate, unplaced
     * @param component the component the candidate sits in
     * @return true if the device routes with the whole aggregation layer
     */
    private boolean peersWithTheWholeAggregationLayer(SnmpDevice dev,
                                                      NavigableSet<Long> component) {
        NavigableSet<Long> aggregation = new TreeSet<>();
        for (Long id : component) {
            if (graph.device(id).getTier() == DeviceTier.SPINE) {
                aggregation.add(id);
            }
        }

        // No aggregation layer or no access layer in this component
        if (aggregation.isEmpty() || !anyHostFacing(component)) {
            return false;
        }

        NavigableSet<Long> peers = graph.routingPeers(dev.getId());
        // Every SPINE must be a peer. With three SPINE devices, peering with only two gives false.
        if (!peers.containsAll(aggregation)) {
            return false;
        }

        // A device that peers with an ACCESS device is not taken as core
        for (Long peer : peers) {
            if (graph.device(peer).getTier() == DeviceTier.ACCESS) {
                return false;
            }
        }
        return true;
    }

    /** True when any device in this component is placed at ACCESS. */
    private boolean anyHostFacing(NavigableSet<Long> component) {
        for (Long id : component) {
            if (graph.device(id).getTier() == DeviceTier.ACCESS) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public String toString() {
        return "placed: peering=" + counts.byPeering
               + " local evidence=" + counts.byLocalEvidence;
    }

    private static final class Counts {
        /** CORE placed by peering with the whole aggregation layer */
        private int byPeering;
        /** CORE placed by local evidence */
        private int byLocalEvidence;
    }
}
