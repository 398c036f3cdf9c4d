package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.TierSource;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The last rule of device tiering: every device that nothing has placed gets a default tier.
 *
 * <p>Infrastructure device types, see {@link DeviceTypes#isInfrastructure}, default to access and
 * everything else to endpoint. Every tier set here is marked {@link TierSource#DEFAULTED}.</p>
 */
final class UnplacedTiers {

    private static final Log log = LogFactory.getLog(UnplacedTiers.class);

    private UnplacedTiers() {
    }

    /**
     * Defaults every device that nothing placed.
     *
     * @return how many devices were defaulted
     */
    static int assign(List<SnmpDevice> devices) {
        int access = 0;
        int endpoints = 0;
        for (SnmpDevice dev : devices) {
            // Any tier already set, whatever its source, is left alone, so this has to run after
            // every other rule.
            if (dev.getTier() != null) {
                continue;
            }
            DeviceTier tier = floor(dev);
            dev.setTier(tier, TierSource.DEFAULTED);
            // floor yields only ACCESS or ENDPOINT, so everything else counted here is an
            // endpoint.
            if (tier == DeviceTier.ACCESS) {
                access++;
            } else {
                endpoints++;
            }
            if (log.isDebugEnabled()) {
                log.debug("Device tier default: " + dev.getSysName() + " " + dev.getAddress()
                        + " -> " + dev.getTierValue() + ", nothing placed it");
            }
        }
        int placed = access + endpoints;
        // Nothing is logged at info level when no device was defaulted.
        if (placed > 0) {
            log.info("Device tier default: access=" + access + " endpoint=" + endpoints);
        }
        return placed;
    }

    /**
     * The default tier of a device: ACCESS for infrastructure types, ENDPOINT otherwise.
     */
    static DeviceTier floor(SnmpDevice dev) {
        return DeviceTypes.isInfrastructure(dev.getType()) ? DeviceTier.ACCESS : DeviceTier.ENDPOINT;
    }

}
