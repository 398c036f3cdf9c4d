package com.lanvovel.updater.agent.snmp.tier;

import com.google.common.net.InetAddresses;
import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.SnmpHelper;
import com.lanvovel.updater.agent.snmp.TierSource;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Remembers the {@linkplain SnmpDevice#getTier tier} every device ended a cycle
 * with, keyed by address, so that in a later cycle a weaker reading gives way
 * to the stronger remembered one.
 *
 * <p>Overrides, current or remembered, are never replaced, and a changed
 * device type lets this cycle's reading stand. Addresses carried by more than
 * one tiered device (see {@link #ambiguousAddresses}) are neither restored nor
 * remembered.
 */
public final class TierMemory {

    private static final Log log = LogFactory.getLog(TierMemory.class);

    /** System property that disables the memory when non-zero; read on every call */
    private static final String DISABLED_PROPERTY = "snmpDeviceTierMemoryDisabled";

    /** The tier, the source it came from, and the device type at the time */
    private record Remembered(DeviceTier tier, TierSource source, String type) {
    }

    private final Map<InetAddress, Remembered> byAddress = new HashMap<>();

    /**
     * The whole cycle step: restore remembered tiers where they are stronger,
     * then remember what this cycle settled.
     *
     * @return how many devices got a remembered tier back
     */
    public int apply(List<SnmpDevice> devices) {
        // Computed once, before restoring. restore only touches devices that already have a tier,
        // so the set would come out the same afterwards.
        Set<InetAddress> ambiguous = ambiguousAddresses(devices);
        // Restoring runs before remembering. That way a kept stronger tier is stored again, rather
        // than being replaced by this cycle's weaker reading.
        int retained = restore(devices, ambiguous);
        remember(devices, ambiguous);
        return retained;
    }

    /**
     * Puts the remembered tier back on tiered devices at unambiguous addresses
     * whose reading this cycle is weaker than the remembered one.
     *
     * @return how many devices got a remembered tier back
     */
    public int restore(List<SnmpDevice> devices, Set<InetAddress> ambiguous) {
        // While disabled, memory is neither used nor replaced. Turning it back on restores from
        // what was stored before.
        if (SnmpHelper.getSystemIntProperty(DISABLED_PROPERTY, 0) != 0) {
            return 0;
        }
        int retained = 0;
        for (SnmpDevice dev : devices) {
            // Devices without a tier this cycle never get one back from memory.
            if (dev.getTier() != null && !ambiguous.contains(dev.getAddress())
                    && restore(dev, byAddress.get(dev.getAddress()))) {
                retained++;
            }
        }
        return retained;
    }

    /**
     * Replaces the memory with this cycle's tiers, so devices without a tier
     * are forgotten too.
     */
    public void remember(List<SnmpDevice> devices, Set<InetAddress> ambiguous) {
        if (SnmpHelper.getSystemIntProperty(DISABLED_PROPERTY, 0) != 0) {
            return;
        }
        // Built apart and then swapped in. Addresses that are untiered or ambiguous this cycle
        // drop out of memory.
        Map<InetAddress, Remembered> seen = new HashMap<>(devices.size());
        for (SnmpDevice dev : devices) {
            if (dev.getTier() == null) {
                continue;
            }
            InetAddress key = dev.getAddress();
            // An answer for an address shared with another device names nobody.
            if (ambiguous.contains(key)) {
                continue;
            }
            seen.put(key, new Remembered(dev.getTier(), dev.getTierSource(), dev.getType()));
        }
        byAddress.clear();
        byAddress.putAll(seen);
    }

    /**
     * The addresses carried by more than one tiered device.
     */
    public static Set<InetAddress> ambiguousAddresses(List<SnmpDevice> devices) {
        Set<InetAddress> once = new HashSet<>(devices.size());
        Set<InetAddress> twice = new HashSet<>();
        for (SnmpDevice dev : devices) {
            // Only tiered devices count, so an untiered device sharing an address does not make it
            // ambiguous.
            if (dev.getTier() != null && !once.add(dev.getAddress())) {
                twice.add(dev.getAddress());
            }
        }
        return twice;
    }

    /**
     * @return true when the remembered tier replaced this cycle's reading
     */
    private static boolean restore(SnmpDevice dev, Remembered before) {
        // A matching tier is left as it is, even when the remembered source differs.
        if (before == null || before.tier() == dev.getTier()) {
            return false;
        }
        // An override, current or remembered, is never replaced.
        if (dev.getTierSource() == TierSource.OVERRIDE || before.source() == TierSource.OVERRIDE) {
            return false;
        }
        // A different device type: this cycle's reading stands for itself.
        if (typeChanged(before.type(), dev.getType())) {
            if (log.isDebugEnabled()) {
                log.debug("Device tier memory: " + InetAddresses.toAddrString(dev.getAddress())
                        + " was " + DeviceTier.toValue(before.tier()) + " as a \"" + before.type()
                        + "\" but is now a \"" + dev.getType() + "\"; taking this cycle's reading");
            }
            return false;
        }
        // Only a weaker reading gives way to the remembered one.
        if (!dev.getTierSource().weakerThan(before.source())) {
            return false;
        }
        if (log.isDebugEnabled()) {
            log.debug("Device tier memory: " + InetAddresses.toAddrString(dev.getAddress())
                    + " reads " + dev.getTierValue() + " by " + TierSource.toValue(dev.getTierSource())
                    + " this cycle but was " + DeviceTier.toValue(before.tier()) + " by "
                    + TierSource.toValue(before.source()) + "; keeping the stronger reading");
        }
        // The remembered source comes back with the tier, so it is remembered again at the same
        // strength.
        dev.setTier(before.tier(), before.source());
        return true;
    }

    /** A non-blank type now that differs, ignoring case and surrounding blanks, from the remembered one */
    private static boolean typeChanged(String before, String now) {
        // A blank current type never counts as a change. Example: " Switch" and "switch" are the
        // same type.
        return StringUtils.isNotBlank(now)
                && !Strings.CI.equals(StringUtils.trimToEmpty(before), StringUtils.trimToEmpty(now));
    }

    public int size() {
        return byAddress.size();
    }
}
