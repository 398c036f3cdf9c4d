package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.SnmpHelper;
import com.lanvovel.updater.agent.snmp.TierSource;

import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Infers the tiers we could not read directly, from the devices that have one.
 *
 * <p>Each inference is made with {@link TierSource#PROPAGATION}; whatever is still without a tier
 * afterwards is swept to a floor tier with {@link TierSource#SWEEP}.</p>
 *
 * <p>A device is never guessed at when it already has a tier.</p>
 */
final class Propagation {

    private static final Log log = LogFactory.getLog(Propagation.class);

    private static final String DISABLED_PROPERTY = "snmpDeviceTierPropagationDisabled";

    /** Upper bound on the number of inference passes over the graph. */
    private static final int MAX_PASSES = 10;

    /**
     * Depth gap between the shallowest and the deepest tiered neighbour that puts a device in the
     * middle, one tier below the shallowest.
     */
    private static final int SANDWICHED = 2;

    private Propagation() {
    }

    /**
     * Assigns a tier to every placeless device.
     *
     * @return the number of devices that received a tier
     */
    static int assign(TopologyGraph graph) {
        // Any non-zero value of this system property skips both inference and the sweep, so no
        // device gets a tier here and 0 is returned.
        if (SnmpHelper.getSystemIntProperty(DISABLED_PROPERTY, 0) != 0) {
            log.info("Device tier propagation is disabled");
            return 0;
        }

        NavigableMap<Long, NavigableSet<Long>> peers = PeerGroups.candidateNeighbours(graph);
        Counts counts = new Counts();
        // Devices are walked in order, so a tier placed earlier in a pass is already visible to
        // later devices in that pass. Passes stop after one that places nothing, or after
        // MAX_PASSES.
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            boolean changed = false;
            for (Long id : graph.deviceIds()) {
                SnmpDevice dev = graph.device(id);
                if (dev.getTier() != null) {
                    continue;
                }
                DeviceTier tier = infer(graph, peers, dev, counts);
                if (tier != null) {
                    place(dev, tier, TierSource.PROPAGATION);
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
        // The sweep runs only after inference has settled, so only devices no pass could reach get
        // a floor tier. After it, every device has a tier.
        for (Long id : graph.deviceIds()) {
            SnmpDevice dev = graph.device(id);
            if (dev.getTier() == null) {
                counts.swept++;
                place(dev, floor(dev, DeviceTier.ENDPOINT), TierSource.SWEEP);
            }
        }
        // The total includes swept devices, so it equals the number of devices that were without a
        // tier on entry.
        int placed = counts.total();

        if (placed > 0) {
            log.info("Device tier propagation: " + counts);
        }
        return placed;
    }

    private static DeviceTier infer(TopologyGraph graph, Map<Long, NavigableSet<Long>> peers,
            SnmpDevice dev, Counts counts) {
        DeviceTier shallowest = null;
        DeviceTier deepest = null;
        for (Long far : graph.adjacent(dev.getId())) {
            DeviceTier tier = graph.device(far).getTier();
            // Untiered and endpoint neighbours give no depth, so a device whose only neighbours
            // are endpoints falls to the endpoint-facing check below.
            if (tier == null || tier == DeviceTier.ENDPOINT) {
                continue;
            }
            if (shallowest == null || tier.getDepth() < shallowest.getDepth()) {
                shallowest = tier;
            }
            if (deepest == null || tier.getDepth() > deepest.getDepth()) {
                deepest = tier;
            }
        }

        // With no tiered neighbour to go by, a device facing an endpoint goes to ACCESS. Otherwise
        // null leaves it for a later pass or for the sweep.
        if (shallowest == null) {
            if (graph.facesEndpoint(dev.getId())) {
                counts.facingHosts++;
                return DeviceTier.ACCESS;
            }
            return null;
        }
        // Service devices are checked before the depth rules and always take the shallowest
        // neighbour's tier.
        if (DeviceTypes.matches(dev.getType(), DeviceTypes.SERVICE)) {
            counts.attached++;
            return shallowest;
        }
        // The deepest and shallowest neighbour depths must differ by exactly SANDWICHED. For
        // example, neighbours at depths d and d+2 place the device at below(shallowest).
        if (deepest.getDepth() - shallowest.getDepth() == SANDWICHED) {
            counts.sandwiched++;
            return below(shallowest);
        }
        if (isPeerOfShallowest(graph, peers, dev, shallowest)) {
            counts.beside++;
            return shallowest;
        }
        counts.below++;
        // When below() gives ENDPOINT, floor() swaps it for the device's floor tier.
        return floor(dev, below(shallowest));
    }

    /**
     * True when a neighbour already at the shallowest tier we can see shares at least one
     * candidate neighbour with this device.
     */
    private static boolean isPeerOfShallowest(TopologyGraph graph, Map<Long, NavigableSet<Long>> peers,
            SnmpDevice dev, DeviceTier shallowest) {
        NavigableSet<Long> own = peers.get(dev.getId());
        // A device with no candidate neighbours can never be a peer.
        if (own == null || own.isEmpty()) {
            return false;
        }
        for (Long far : graph.adjacent(dev.getId())) {
            if (graph.device(far).getTier() != shallowest) {
                continue;
            }
            NavigableSet<Long> theirs = peers.get(far);
            if (theirs == null) {
                continue;
            }
            // One shared candidate neighbour with any neighbour at the shallowest tier is enough.
            for (Long shared : own) {
                if (theirs.contains(shared)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces an endpoint guess with the floor tier {@link UnplacedTiers} gives the device; any
     * other tier is kept.
     */
    private static DeviceTier floor(SnmpDevice dev, DeviceTier tier) {
        return tier == DeviceTier.ENDPOINT ? UnplacedTiers.floor(dev) : tier;
    }

    /**
     * This is one step down the chain EDGE, CORE, SPINE, ACCESS. ACCESS and any other tier map to
     * ENDPOINT.
     */
    private static DeviceTier below(DeviceTier tier) {
        return switch (tier) {
            case EDGE -> DeviceTier.CORE;
            case CORE -> DeviceTier.SPINE;
            case SPINE -> DeviceTier.ACCESS;
            default -> DeviceTier.ENDPOINT;
        };
    }

    private static void place(SnmpDevice dev, DeviceTier tier, TierSource source) {
        dev.setTier(tier, source);
        // The guard avoids building the message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Device tier propagation: dev=" + Long.toHexString(dev.getId())
                    + " type=" + dev.getType() + " -> " + tier.getValue() + ", inferred from its neighbourhood");
        }
    }

    private static final class Counts {
        private int facingHosts;
        private int sandwiched;
        private int beside;
        private int below;
        private int attached;
        private int swept;

        private int total() {
            return facingHosts + sandwiched + beside + below + attached + swept;
        }

        @Override
        public String toString() {
            return "facing hosts=" + facingHosts
                    + " sandwiched=" + sandwiched
                    + " beside=" + beside
                    + " below=" + below
                    + " attached=" + attached
                    + " nothing nearby=" + swept;
        }
    }
}
