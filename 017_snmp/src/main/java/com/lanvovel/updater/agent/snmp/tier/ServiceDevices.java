package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.TierSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Seats the service devices that have no tier yet at the tier of what they are attached to.
 */
final class ServiceDevices {

    private static final Log log = LogFactory.getLog(ServiceDevices.class);

    private ServiceDevices() {
    }

    /**
     * Seats every unseated service device next to whatever it is attached to.
     *
     * @return the number of devices that were seated
     */
    static int assign(TopologyGraph graph) {
        int placed = 0;
        for (Long id : graph.deviceIds()) {
            SnmpDevice dev = graph.device(id);
            // Only service devices still without a tier are considered; tiered ones are never
            // changed here.
            if (dev.getTier() != null || !DeviceTypes.matches(dev.getType(), DeviceTypes.SERVICE)) {
                continue;
            }
            DeviceTier tier = tierOfItsNeighbourhood(graph, dev);
            if (tier != null) {
                // Service neighbours are ignored when picking a tier, so seating one service
                // device in this loop never affects another. The loop order does not matter.
                dev.setTier(tier, TierSource.ATTACHMENT);
                placed++;
                if (log.isDebugEnabled()) {
                    log.debug("Device tier service: dev=" + Long.toHexString(dev.getId())
                            + " type=" + dev.getType() + " -> " + tier.getValue()
                            + ", from what it is attached to");
                }
            }
        }
        return placed;
    }

    /**
     * The tier of the shallowest tiered neighbour.
     *
     * <p>Neighbours that are endpoints or service devices themselves do not count.</p>
     */
    private static DeviceTier tierOfItsNeighbourhood(TopologyGraph graph, SnmpDevice dev) {
        DeviceTier best = null;
        for (Long far : graph.adjacent(dev.getId())) {
            SnmpDevice neighbour = graph.device(far);
            DeviceTier tier = neighbour.getTier();
            // Untiered neighbours, endpoints and other service devices give no tier to copy.
            if (tier == null || tier == DeviceTier.ENDPOINT
                    || DeviceTypes.matches(neighbour.getType(), DeviceTypes.SERVICE)) {
                continue;
            }
            if (best == null || tier.getDepth() < best.getDepth()) {
                best = tier;
            }
        }
        if (best != null) {
            return best;
        }
        /* Attached to nothing seated: a device facing an endpoint directly is placed at access. */
        return graph.facesEndpoint(dev.getId()) ? DeviceTier.ACCESS : null;
    }
}
