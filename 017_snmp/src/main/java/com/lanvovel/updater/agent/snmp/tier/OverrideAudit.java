package com.lanvovel.updater.agent.snmp.tier;

import com.google.common.net.InetAddresses;
import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.TierSource;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A review of the operator-pinned tiers against what the classifier detected.
 *
 * <p>This neither blocks the tier nor corrects the operator; it only logs how many pins agree,
 * disagree, or had no local evidence.
 */
final class OverrideAudit {

    /**
     * The maps are TreeMaps keyed by device id, so the counts and debug lines walk devices in id
     * order.
     */
    private static final Log log = LogFactory.getLog(OverrideAudit.class);

    /** Nothing pinned and nothing to audit. */
    static final OverrideAudit NONE = new OverrideAudit(Map.of(), Map.of());

    private final Map<Long, DeviceTier> pinned;
    private final Map<Long, DeviceTier> detected = new TreeMap<>();
    private final Map<Long, String> addresses;

    private OverrideAudit(final Map<Long, DeviceTier> pinned, final Map<Long, String> addresses) {
        this.pinned = pinned;
        this.addresses = addresses;
    }

    /** Snapshots the devices whose tier comes from an override. */
    static OverrideAudit of(final List<SnmpDevice> devices) {
        final Map<Long, DeviceTier> pinned = new TreeMap<>();
        final Map<Long, String> addresses = new TreeMap<>();
        for (final SnmpDevice dev : devices) {
            if (dev.getTierSource() == TierSource.OVERRIDE) {
                pinned.put(dev.getId(), dev.getTier());
                // The address string is kept only for the debug lines.
                addresses.put(dev.getId(), InetAddresses.toAddrString(dev.getAddress()));
            }
        }
        // Sharing NONE is harmless: record writes only for pinned ids, so its detected map never
        // gains an entry.
        if (pinned.isEmpty()) {
            return NONE;
        }
        return new OverrideAudit(pinned, addresses);
    }

    /** Records the detected tier of a pinned device; unpinned devices are ignored. */
    void record(final SnmpDevice dev, final DeviceTier detected) {
        // Ids that are not pinned are dropped. This keeps detected a subset of pinned, which
        // unevidenced relies on.
        if (pinned.containsKey(dev.getId())) {
            // First detection wins.
            this.detected.putIfAbsent(dev.getId(), detected);
        }
    }

    /** True for a pinned device that has no detected tier recorded. */
    boolean isUnevidenced(final SnmpDevice dev) {
        return pinned.containsKey(dev.getId()) && !detected.containsKey(dev.getId());
    }

    int pinnedDevices() { return pinned.size(); }
    int agreed() { return count(true); }
    int disagreed() { return count(false); }
    /**
     * For example, 5 pinned with 3 agreeing and 1 disagreeing leaves 1 with no evidence.
     */
    int unevidenced() { return pinned.size() - agreed() - disagreed(); }

    private int count(final boolean agree) {
        int n = 0;
        for (final Map.Entry<Long, DeviceTier> e : pinned.entrySet()) {
            final DeviceTier found = detected.get(e.getKey());
            // Devices without a detection are never counted. The comparison picks matches when
            // agree is true and mismatches when it is false.
            if (found != null && (found == e.getValue()) == agree) {
                n++;
            }
        }
        return n;
    }

    /** Logs one summary line at info, and one line per disagreeing device at debug. */
    void log() {
        // The summary is logged at info, so with info off the debug lines are skipped as well.
        if (pinned.isEmpty() || !log.isInfoEnabled()) {
            return;
        }
        final Map<String, Integer> directions = new TreeMap<>();
        for (final Map.Entry<Long, DeviceTier> e : pinned.entrySet()) {
            final DeviceTier found = detected.get(e.getKey());
            if (found == null || found == e.getValue()) {
                continue;
            }
            // The key names the pinned tier first and the detected tier second. Repeats of a
            // direction are counted, and the TreeMap sorts the directions by name.
            directions.merge(DeviceTier.toValue(e.getValue()) + " over " + DeviceTier.toValue(found),
                    1, Integer::sum);
            if (log.isDebugEnabled()) {
                // The device id is printed in hex.
                log.debug("Device tier override audit: dev=" + Long.toHexString(e.getKey())
                        + " " + addresses.get(e.getKey())
                        + " pinned=" + DeviceTier.toValue(e.getValue())
                        + " but the local evidence reads " + DeviceTier.toValue(found));
            }
        }
        final StringBuilder message = new StringBuilder()
                .append("Device tier override audit: pinned=").append(pinned.size())
                .append(" agreed=").append(agreed())
                .append(" disagreed=").append(disagreed())
                .append(" no local evidence=").append(unevidenced());
        if (!directions.isEmpty()) {
            message.append("; ");
            boolean first = true;
            for (final Map.Entry<String, Integer> e : directions.entrySet()) {
                if (!first) message.append(", ");
                first = false;
                message.append(e.getKey()).append(" x").append(e.getValue());
            }
        }
        log.info(message);
    }
}
