package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.Capability;
import com.lanvovel.updater.agent.snmp.Connection;
import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.SnmpHelper;
import com.lanvovel.updater.agent.snmp.TierSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Places devices that are not fully managed from the capabilities they announce
 * and from the managed devices that discovered them.
 */
final class AnnouncedTiers {

    private static final Log log = LogFactory.getLog(AnnouncedTiers.class);

    /**
     * When set to a non-zero value this pass is switched off.
     */
    private static final String DISABLED_PROPERTY = "snmpDeviceTierAnnouncedDisabled";

    private AnnouncedTiers() {
    }

    /**
     * Places every valid, not fully managed device that has no tier yet.
     *
     * Endpoints are recognised by their announced capabilities; infrastructure
     * devices are put one tier below the managed device that discovered them.
     *
     * @param devices all devices
     * @return the number of devices placed
     */
    static int assign(List<SnmpDevice> devices) {
        // Any non-zero value skips the whole pass and writes no summary line; the default of 0
        // keeps it on.
        if (SnmpHelper.getSystemIntProperty(DISABLED_PROPERTY, 0) != 0) {
            return 0;
        }

        int endpoints = 0;
        int positioned = 0;
        int unplaced = 0;

        // Built once for the whole device list, see discoverers()
        Map<Long, DeviceTier> discoverers = discoverers(devices);

        for (SnmpDevice dev : devices) {
            // Fully managed and invalid devices are never placed here. Fully managed ones only act
            // as discoverers in discoverers().
            if (dev.isFullyManaged() || !dev.isValid()) {
                continue;
            }
            // Anything already carrying a tier is left as it is
            if (dev.getTier() != null) {
                continue;
            }

            DeviceTier tier = tierOf(dev, discoverers);

            // Counted so the summary shows devices this pass looked at but could not place.
            if (tier == null) {
                ++unplaced;
                continue;
            }

            dev.setTier(tier, TierSource.ANNOUNCED);
            if (tier == DeviceTier.ENDPOINT) {
                ++endpoints;
            }
            else {
                ++positioned;
            }
            if (log.isDebugEnabled()) {
                log.debug("Device tier announced: " + dev.getSysName() + " " + dev.getAddress()
                                  + " -> " + dev.getTierValue());
            }
        }

        // Unplaced devices appear in the log line but not in the returned count.
        int placed = endpoints + positioned;
        if (placed > 0 || unplaced > 0) {
            log.info("Device tier announced: endpoint=" + endpoints
                             + " positioned=" + positioned
                             + " unplaced=" + unplaced);
        }
        return placed;
    }

    /**
     * Maps every not fully managed neighbor of a fully managed, tiered device to
     * the tier of the device that discovered it.
     *
     * In:  every fully managed device that already has a tier
     * Out: the tier of the discoverer, keyed by the id of the discovered device
     */
    private static Map<Long, DeviceTier> discoverers(List<SnmpDevice> devices) {
        Map<Long, DeviceTier> byId = new HashMap<Long, DeviceTier>();
        for (SnmpDevice dev : devices) {
            // Building this map once before the loop holds because only fully managed devices
            // discover, and assign() never sets the tier of a fully managed device.
            if (!dev.isFullyManaged() || dev.getTier() == null) {
                continue;
            }
            if (dev.getNeighbors() == null) {
                continue;
            }
            // On equal depth the discoverer met first keeps its entry. Discoverers at depths 1 and
            // 2 leave the depth 1 tier.
            for (Connection con : dev.getNeighbors()) {
                SnmpDevice far = con.getDestDevice();
                // Fully managed neighbors are left out because assign() skips them anyway.
                if (far == null || far.isFullyManaged()) {
                    continue;
                }
                // Several discoverers: keep the one with the smallest depth
                byId.merge(far.getId(), dev.getTier(),
                        (a, b) -> a.getDepth() <= b.getDepth() ? a : b);
            }
        }
        return byId;
    }

    /**
     * Reads the tier of a device from its capabilities and type, or from the
     * device that discovered it.
     *
     * @param dev         the device being placed, not fully managed and valid
     * @param discoverers tiers of the discovering devices, built by discoverers()
     * @return the tier to set, or null when the device cannot be placed
     */
    private static DeviceTier tierOf(SnmpDevice dev, Map<Long, DeviceTier> discoverers) {
        int capabilities = dev.getCapabilities();

        // Routing or bridging capability, or a routing capable type, marks infrastructure
        boolean infrastructure = Capability.ROUTER.checkKnown(capabilities)
                || Capability.BRIDGE.checkKnown(capabilities)
                || DeviceTypes.matches(dev.getType(), DeviceTypes.ROUTING_CAPABLE);

        // A device announcing both ROUTER and STATION counts as infrastructure. Endpoint
        // capabilities are read only when no infrastructure sign is present.
        if (!infrastructure) {
            if (Capability.STATION.checkKnown(capabilities)
                    || Capability.TELEPHONE.checkKnown(capabilities)
                    || Capability.DOCSIS.checkKnown(capabilities)
                    || Capability.WLAN.checkKnown(capabilities)) {
                return DeviceTier.ENDPOINT;
            }
            // Neither infrastructure nor an endpoint capability: left unplaced
            return null;
        }

        // Infrastructure sits one tier below the device that discovered it
        DeviceTier above = discoverers.get(dev.getId());
        // An infrastructure device that no tiered, fully managed device discovered gets null and
        // is counted as unplaced.
        return above != null ? above.below() : null;
    }
}
