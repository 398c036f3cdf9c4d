package com.lanvovel.updater.agent.snmp.tier;

import com.google.common.net.InetAddresses;
import com.lanvovel.updater.ILogService;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * How long each configured override has been rejected, reporting it once it has been rejected for
 * the report interval and again at most once per interval after that.
 */
public final class OverrideHistory {

    private static final Log log = LogFactory.getLog(OverrideHistory.class);

    /** Threshold and re-report cadence for a rejected override. */
    private static final long REPORT_INTERVAL_NANOS = TimeUnit.HOURS.toNanos(24);

    /**
     * There is one entry per configured address that is currently rejected. The entry is removed
     * as soon as the override applies again.
     */
    private static final class Entry {

        private long streakStartedAt;
        private long lastReportedAt;
        private boolean reported;
        /** The most recent rejection kind. */
        private TierOverrides.Rejection kind;
    }

    private final Map<InetAddress, Entry> byAddress = new HashMap<>();

    private final LongSupplier clock;

    /**
     * Only differences of nanoTime are meaningful. Every comparison subtracts two readings, which
     * stays correct even if the counter wraps.
     */
    public OverrideHistory() {
        this(System::nanoTime);
    }

    /** A swappable clock so the cadence can be tested. */
    OverrideHistory(final LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Updates the history for the configured overrides and returns how many have been rejected for
     * at least the report interval.
     */
    public int review(final Set<InetAddress> configured, final Map<InetAddress, TierOverrides.Rejection> rejected,
                      final String agentName, final ILogService logService) {
        // With nothing configured, this forgets the whole history and returns 0.
        if (configured.isEmpty()) {
            byAddress.clear();
            return 0;
        }
        final long now = clock.getAsLong();
        // Forget addresses that are no longer configured.
        byAddress.keySet().retainAll(configured);
        // A configured address missing from rejected counts as recovered. A rejected address that
        // is not configured is ignored.
        for (final InetAddress addr : configured) {
            final TierOverrides.Rejection kind = rejected.get(addr);
            if (kind == null) {
                recovered(addr, agentName, logService);
                continue;
            }
            reject(addr, kind, now, agentName, logService);
        }
        return stale();
    }

    /** Tracks a rejection and reports it once past the threshold, at most once per interval. */
    private void reject(final InetAddress addr, final TierOverrides.Rejection kind, final long now,
                        final String agentName, final ILogService logService) {
        Entry entry = byAddress.get(addr);
        if (entry == null) {
            entry = new Entry();
            // The streak starts at the first rejection. A later change of rejection kind does not
            // restart it.
            entry.streakStartedAt = now;
            byAddress.put(addr, entry);
        }
        entry.kind = kind;
        // For example, with hourly reviews and a rejection from hour 0, the first report comes at
        // hour 24, the next at hour 48, and the hours between are silent.
        if (now - entry.streakStartedAt < REPORT_INTERVAL_NANOS) {
            return;
        }
        // Do not re-report within one interval of the previous report.
        if (entry.reported && now - entry.lastReportedAt < REPORT_INTERVAL_NANOS) {
            return;
        }
        entry.lastReportedAt = now;
        entry.reported = true;
        // Hours are truncated, so a streak of 30.5 hours is reported as 30.
        report(addr, kind, now - entry.streakStartedAt, agentName, logService);
    }

    private static void report(final InetAddress addr, final TierOverrides.Rejection kind, final long failingFor,
                               final String agentName, final ILogService logService) {
        final long hours = TimeUnit.NANOSECONDS.toHours(failingFor);
        final String address = InetAddresses.toAddrString(addr);
        // Without a log service, the report goes to the class log as a warning.
        if (logService != null) {
            switch (kind) {
                case UNMATCHED:
                    logService.warn(404, "snmp.tier.override.stale.not.found",
                            new Object[]{agentName, address, hours});
                    break;
                case AMBIGUOUS:
                    logService.warn(409, "snmp.tier.override.stale.ambiguous",
                            new Object[]{agentName, address, hours});
                    break;
                // Any rejection kind other than the two above uses the conflict message.
                default:
                    logService.warn(409, "snmp.tier.override.stale.conflict",
                            new Object[]{agentName, address, hours});
                    break;
            }
            return;
        }
        log.warn("Tier override " + address + " has been rejected (" + kind + ") for " + hours
                + " hours and is doing nothing");
    }

    /**
     * Forgets the address; logs the recovery only when the rejection had been reported.
     */
    private void recovered(final InetAddress addr, final String agentName, final ILogService logService) {
        final Entry entry = byAddress.remove(addr);
        // A rejection that was never reported recovers silently. Removing the entry means a later
        // rejection starts a new streak.
        if (entry == null || !entry.reported) {
            return;
        }
        if (logService != null) {
            logService.info("snmp.tier.override.recovered",
                    new Object[]{agentName, InetAddresses.toAddrString(addr)});
        } else {
            log.info("Tier override " + InetAddresses.toAddrString(addr) + " applies again");
        }
    }

    /** Number of overrides rejected for at least the report interval. */
    public int stale() {
        // The count goes by streak age alone, whether or not the override was reported. It reads
        // the clock again rather than reusing the time from review.
        final long now = clock.getAsLong();
        int count = 0;
        for (final Entry entry : byAddress.values()) {
            if (now - entry.streakStartedAt >= REPORT_INTERVAL_NANOS) {
                count++;
            }
        }
        return count;
    }
}
