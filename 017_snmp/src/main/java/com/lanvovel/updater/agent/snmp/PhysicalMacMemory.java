package com.lanvovel.updater.agent.snmp;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Physical MAC address resolution with explicit missing-data semantics:
 * Missing data is held by 0, and distinct from data, which is >0.
 */
public final class PhysicalMacMemory {
    /** Replaced wholesale to keep readers lock-free */
    private volatile Map<InetAddress, Long> byAddress = Map.of();

    /** Best known MAC for the device address: lowest physical MAC, or 0 when unknown */
    public long lowest(InetAddress address) {
        // A null address and an unknown address both give 0.
        Long mac = address != null ? byAddress.get(address) : null;
        return mac != null ? mac : 0L;
    }

    /**
     * Remembered lowest physical MAC for the given device, used to fill in the measured value:
     * 0 when nothing valid is remembered or when the measured value is known and lower
     * than the remembered one; the remembered value otherwise.
     */
    public long fillIn(InetAddress address, long measured) {
        long remembered = lowest(address);
        // Nothing usable remembered: 0 tells the caller to keep its measured value.
        if (!SnmpHelper.isValidMac(remembered)) {
            return 0L;
        }
        // With remembered 5: measured 0 or 7 gives 5, measured 3 gives 0, because the lower
        // measured value stands.
        return measured == 0L || remembered <= measured ? remembered : 0L;
    }

    /** Adopt the lowest physical MAC learned this cycle */
    public void remember(List<SnmpDevice> devices) {
        Map<InetAddress, Long> seen = new HashMap<>(devices.size());
        Set<InetAddress> ambiguous = new HashSet<>();
        for (SnmpDevice dev : devices) {
            if (!SnmpHelper.isValidMac(dev.getLowestPhysicalMac())) {
                continue;
            }
            // Duplicate address: mapping ambiguous, excluded entirely
            if (seen.put(dev.getAddress(), dev.getLowestPhysicalMac()) != null) {
                ambiguous.add(dev.getAddress());
            }
        }
        // Removed only after the loop so a third occurrence cannot bring the address back.
        ambiguous.forEach(seen::remove);
        // Addresses absent this cycle are forgotten. An immutable copy is published through the
        // volatile field in one write.
        byAddress = Map.copyOf(seen);
    }
}
