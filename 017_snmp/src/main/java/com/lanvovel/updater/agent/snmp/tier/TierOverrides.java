package com.lanvovel.updater.agent.snmp.tier;

import com.google.common.net.InetAddresses;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.TierSource;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates operator tier pins against the discovered devices and applies the survivors.
 *
 * <p>The result counts the devices that were pinned and, for each rejected pin address, which kind of
 * rejection it is.</p>
 */
public final class TierOverrides {

    private static final Log log = LogFactory.getLog(TierOverrides.class);

    private TierOverrides() {
    }

    /** Why an operator pin did not take effect. */
    public enum Rejection {
        /** No device matches the pinned address. */
        UNMATCHED,
        /** More than one device matches the pinned address, so none is singled out. */
        AMBIGUOUS,
        /** The same device is pinned to two tiers, therefore none is applied. */
        CONFLICT
    }

    /** What the pins changed, and which did not survive validation. */
    public record Result(int assigned, Map<InetAddress, Rejection> rejected) {

        static final Result NOTHING = new Result(0, Map.of());
    }

    /**
     * Validates the pins and assigns the surviving ones.
     *
     * @return what was assigned and which pins were rejected, with why
     */
    public static Result apply(List<SnmpDevice> devices, Map<InetAddress, DeviceTier> overrides,
            String agentName, ILogService logService) {
        // Null or empty overrides return the shared empty result without touching any device. Its
        // rejection map is immutable.
        if (overrides == null || overrides.isEmpty()) {
            return Result.NOTHING;
        }

        // Valid devices grouped by address. Where an address has fully managed devices, only those
        // are candidates for a pin; otherwise the pin is judged against all devices at that address.
        Map<InetAddress, List<SnmpDevice>> byMgmtAddress = new HashMap<>();
        for (SnmpDevice dev : devices) {
            // Invalid devices never become candidates, so a pin on an address held only by invalid
            // devices is rejected as unmatched.
            if (dev.isValid()) {
                byMgmtAddress.computeIfAbsent(dev.getAddress(), a -> new ArrayList<>()).add(dev);
            }
        }
        // Narrowing is what keeps such a pin usable. Two devices at one address, one of them fully
        // managed, leave a single candidate rather than an ambiguous match.
        byMgmtAddress.replaceAll((addr, matched) -> {
            List<SnmpDevice> polled = matched.stream().filter(SnmpDevice::isFullyManaged).toList();
            return polled.isEmpty() ? matched : polled;
        });

        Map<Long, DeviceTier> pins = new HashMap<>();
        // The addresses that have pinned each device so far, so a later conflicting pin can reject
        // them too.
        Map<Long, List<InetAddress>> pinnedBy = new HashMap<>();
        Set<Long> disputed = new HashSet<>();
        // Insertion ordered, so rejections appear in the order the overrides are iterated.
        Map<InetAddress, Rejection> rejected = new LinkedHashMap<>();
        for (Map.Entry<InetAddress, DeviceTier> e : overrides.entrySet()) {
            InetAddress addr = e.getKey();
            DeviceTier tier = e.getValue();
            List<SnmpDevice> matched = byMgmtAddress.get(addr);
            if (matched == null) {
                if (logService != null) {
                    logService.info("snmp.tier.override.not.found", new Object[]{agentName,
                            InetAddresses.toAddrString(addr), tier.getValue()});
                } else {
                    log.info("Tier override does not match any device: "
                            + InetAddresses.toAddrString(addr));
                }
                rejected.put(addr, Rejection.UNMATCHED);
                continue;
            }
            if (matched.size() > 1) {
                if (logService != null) {
                    logService.warn(409, "snmp.tier.override.ambiguous", new Object[]{agentName,
                            InetAddresses.toAddrString(addr), matched.size()});
                } else {
                    log.warn("Tier override matches " + matched.size() + " devices, ignored: "
                            + InetAddresses.toAddrString(addr));
                }
                rejected.put(addr, Rejection.AMBIGUOUS);
                continue;
            }
            SnmpDevice dev = matched.get(0);
            DeviceTier already = pins.get(dev.getId());
            // Conflicts are judged by device id. Two addresses reaching devices with one id clash
            // when their tiers differ, and the same tier twice is kept unless the device is disputed.
            if (already != null && (already != tier || disputed.contains(dev.getId()))) {
                if (logService != null) {
                    logService.warn(409, "snmp.tier.override.conflict", new Object[]{agentName,
                            InetAddresses.toAddrString(addr), already.getValue(), tier.getValue()});
                } else {
                    log.warn("Tier overrides disagree for one device, ignored: "
                            + InetAddresses.toAddrString(addr)
                            + " " + already.getValue() + " vs " + tier.getValue());
                }
                disputed.add(dev.getId());
                rejected.put(addr, Rejection.CONFLICT);
                // Earlier addresses for this device had been accepted until now. They are reported
                // as conflicts as well.
                for (InetAddress earlier : pinnedBy.getOrDefault(dev.getId(), List.of())) {
                    rejected.put(earlier, Rejection.CONFLICT);
                }
                continue;
            }
            pins.put(dev.getId(), tier);
            pinnedBy.computeIfAbsent(dev.getId(), id -> new ArrayList<>()).add(addr);
            if (log.isDebugEnabled()) {
                log.debug("Tier override: dev=" + Long.toHexString(dev.getId())
                        + " " + InetAddresses.toAddrString(addr) + " tier=" + tier.getValue());
            }
        }

        // Disputed ids are dropped only after the loop, so a conflict found late still cancels a
        // pin accepted earlier.
        pins.keySet().removeAll(disputed);
        return new Result(assign(devices, pins), rejected);
    }

    /** Marks the pinned devices and says how many pins were applied. */
    private static int assign(List<SnmpDevice> devices, Map<Long, DeviceTier> pins) {
        if (pins.isEmpty()) {
            return 0;
        }
        for (SnmpDevice dev : devices) {
            DeviceTier tier = pins.get(dev.getId());
            if (tier != null) {
                dev.setTier(tier, TierSource.OVERRIDE);
            }
        }
        // This counts distinct pinned ids, not device objects. Every device sharing a pinned id
        // gets the tier.
        return pins.size();
    }

}
