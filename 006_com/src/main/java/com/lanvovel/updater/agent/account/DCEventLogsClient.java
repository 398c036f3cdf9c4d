/*
 * Reads security event logs from a domain's controllers and keeps per-controller session state
 * plus a shared set of workstation connections, both published through AccountsContext. init sets
 * up controller resolution, the time window, event limit and address formatter, and clears stored
 * state when the window grows. Each readSecurityLogs call resolves the controllers and skips those
 * recently marked unresponsive. It then reads each controller through the events provider, in
 * parallel when there are several. When the window is at least one minute, sessions are copied
 * into the shared connections and old connections pruned; otherwise logged-off sessions are
 * dropped. init must run before readSecurityLogs, because dcAware is null until then.
 */
package com.lanvovel.updater.agent.account;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.account.entity.AddressFormatter;
import com.lanvovel.updater.agent.account.entity.DCSessions;
import com.lanvovel.updater.agent.account.entity.WorkstationConnections;
import com.lanvovel.updater.agent.account.wmi.ExpiringCache;
import com.lanvovel.updater.agent.account.wmi.IDCEventsProvider;
import com.lanvovel.updater.agent.account.wmi.WinrmCredentials;
import com.lanvovel.updater.agent.account.wmi.WinrmEventsProvider;
import com.lanvovel.updater.agent.account.wmi.WmiDcomEventsProvider;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DCEventLogsClient {

    private static final Log log = LogFactory.getLog(DCEventLogsClient.class);

    /**
     * Lookback used when connections are not monitored: two hours.
     */
    private static final long DEFAULT_TIMESPAN_MS = TimeUnit.HOURS.toMillis(2);
    private static final long MIN_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Margin added to timespanMillis for the lookback while connections are monitored.
     */
    private static final long TIMESPAN_OVERFLOW_MS = TimeUnit.MINUTES.toMillis(10);

    /**
     * Optional cap in minutes from a system property, converted to ms; 0 means no cap in
     * getLookbackMs.
     */
    private static final long LOOKBACK_MS = TimeUnit.MINUTES.toMillis(AgentUtils.getSystemLongProperty("wmiLookbackInterval", 0L));
    /**
     * Minutes a controller stays in unresponsiveCache after being marked; default 30.
     */
    private static final long UNRESPONSIVE_TTL_MIN = AgentUtils.getSystemLongProperty("wmiUnresponsiveCacheTTL", 30L);

    /**
     * Received-event count after which a background GC is scheduled in DCOM mode.
     */
    private static final int EVENTS_BETWEEN_GC = 10000;

    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Keyed by controller name and written from pool threads when several controllers are read in
     * parallel, hence the concurrent map.
     */
    private final Map<String, DCSessions> dcSessions = new ConcurrentHashMap<>();
    private final WorkstationConnections connections = new WorkstationConnections();
    private final IDCEventsProvider eventsProvider;
    private final ILogService logService;
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final boolean winrm;

    private IDCListAware dcAware;
    /**
     * Zero until the first init, so the first call always takes the clearing branch when given a
     * positive window.
     */
    private long timespanMillis;
    private volatile AddressFormatter addressFmt;
    private final ExpiringCache<String> unresponsiveCache =
        new ExpiringCache<>(UNRESPONSIVE_TTL_MIN, TimeUnit.MINUTES);
    /**
     * Each controller read adds its received events; reset when a GC is scheduled.
     */
    private final AtomicInteger eventsCountSinceGC = new AtomicInteger();

    /**
     * Publishes this instance's session map and connections to AccountsContext; a null provider is
     * replaced by one chosen from the winrm flag.
     */
    public DCEventLogsClient(final IDCEventsProvider eventsProvider, final ILogService logService, boolean winrm) {
        AccountsContext.setDcSessions(dcSessions);
        AccountsContext.setConnections(connections);
        this.eventsProvider = eventsProvider == null ?
                (winrm ? new WinrmEventsProvider() : new WmiDcomEventsProvider()) :
                eventsProvider;
        this.logService = logService;
        this.winrm = winrm;
        log.info("wmiLookbackInterval=" + LOOKBACK_MS + " wmiUnresponsiveCacheTTL=" + UNRESPONSIVE_TTL_MIN);
    }

    public synchronized void init(final String domain, final List<String> dcList, final List<String> dnsServers,
                                  final long timespanMillis, final int eventsLimit,
                                  final AddressFormatter addressFmt, final WinrmCredentials winrmCredentials) {
        unresponsiveCache.clear();
        this.dcAware = new DomainControllerResolver(domain, dnsServers, dcList, logService);
        // A longer window than before clears all stored sessions and connections. Otherwise only
        // stored errors are reset, so the next failure of each controller is reported again by
        // onReadDCLogsFailed.
        if (this.timespanMillis < timespanMillis) {
            this.dcSessions.clear();
            this.connections.getConnections().clear();
        } else {
            this.dcSessions.forEach((key, val) -> val.setException(null));
        }
        this.timespanMillis = timespanMillis;
        this.eventsProvider.setEventsLimit(eventsLimit);
        this.addressFmt = addressFmt;
        // The cast fails with ClassCastException if a provider passed in for WinRM mode is not a
        // WinrmEventsProvider.
        if (this.winrm) {
            ((WinrmEventsProvider) this.eventsProvider).setCredentials(winrmCredentials);
        }
        // For example, a 30000 ms window turns connection monitoring off and 60000 ms turns it on.
        AccountsContext.setConnectionsMonitored(this.timespanMillis >= MIN_TIMEOUT_MS);
    }

    public boolean isWinrm() {
        return winrm;
    }

    /**
     * The flag is set first, so queued tasks skip their read and later readSecurityLogs calls
     * throw. The pool gets up to 60 s to drain. The synchronized block then waits for any running
     * readSecurityLogs before clearing dcAware and closing the provider.
     */
    public void stop() {
        stopped.set(true);
        eventsProvider.stop();
        try {
            threadPool.shutdown();
            if (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
                log.warn("Thread pool shutdown timeout");
            }
        } catch (Throwable e) {
            log.warn("Thread pool shutdown failed: " + e);
        }
        synchronized (DCEventLogsClient.this) {
            dcAware = null;
            try {
                eventsProvider.close();
            } catch (Exception e) {
                log.warn("Event provider close failed: " + e);
            }
        }
        AccountsContext.setDcSessions(null);
        AccountsContext.setConnections(null);
        if (!winrm) {
            gc();
        }
    }

    /**
     * Runs under the instance lock, so polls never overlap each other, init or the final part of
     * stop.
     */
    public synchronized void readSecurityLogs() {
        if (stopped.get()) {
            throw new AgentInterruptedException("Read logs interrupted");
        }
        try {
            List<String> dcs = dcAware.getDomainControllers();
            if (CollectionUtils.isEmpty(dcs)) {
                throw new AgentConfigurationException(LogLevel.ERROR, "No Domain Controllers");
            }
            try {
                // The default SSL context is handed to the provider again on every poll.
                eventsProvider.setSSLContext(SSLContext.getDefault());
            } catch (NoSuchAlgorithmException e) {
                log.warn("SSLContext update failed: " + e);
            }

            boolean connectionsMonitored = AccountsContext.isConnectionsMonitored();
            long afterMs = System.currentTimeMillis() - getLookbackMs(connectionsMonitored);
            // The events consumer gets no connections in this mode, so old entries are dropped
            // rather than left stale.
            if (!connectionsMonitored) {
                connections.getConnections().clear();
            }
            readAllSecurityLogs(filterOutUnresponsiveDCs(dcs), afterMs, connectionsMonitored);
            if (connectionsMonitored) {
                int size = connections.size();
                // Connections older than the window are removed; each controller's sessions are
                // then cleared, since they were already copied into connections.
                long thresholdMs = System.currentTimeMillis() - timespanMillis;
                connections.removeOutdated(thresholdMs);
                if (log.isInfoEnabled()) {
                    log.info("Stat: connections=" + connections.size() + " outdated=" + (size - connections.size()));
                }
                dcSessions.values().forEach(v -> v.getSessions().clear());
            }

            // Uses the full controller list, not the filtered one, so unresponsive controllers
            // keep their session entries.
            Set<String> activeDCs = new HashSet<>(dcs);
            dcSessions.values().removeIf(v -> {
                if (!activeDCs.contains(v.getName())) {
                    log.info(v.getName() + " is removed");
                    return true;
                }
                return false;
            });
            if (!winrm && eventsCountSinceGC.get() > EVENTS_BETWEEN_GC) {
                // Scheduled on the pool so the poll does not wait for the collection.
                threadPool.execute(DCEventLogsClient::gc);
                eventsCountSinceGC.set(0);
            }
        } catch (AgentInterruptedException e) {
            throw e;
        } catch (Throwable e) {
            // Any failure after stop is reported as an interruption; the finally block lets the
            // provider finish even when reading fails.
            if (stopped.get()) {
                if (log.isDebugEnabled()) {
                    log.debug("Interrupted", e);
                }
                throw new AgentInterruptedException("Read logs interrupted: " + e);
            }
            throw e;
        } finally {
            eventsProvider.finish();
        }
    }

    private List<String> filterOutUnresponsiveDCs(final List<String> dcs) {
        unresponsiveCache.removeAllExpired();
        if (unresponsiveCache.size() == 0) {
            return dcs;
        }
        List<String> availableDCs = dcs.stream()
            .filter(addr -> !unresponsiveCache.contains(addr))
            .toList();
        log.info("DCs available=" + availableDCs.size() + " unresponsive=" + unresponsiveCache.size());
        // If every controller is unresponsive, the full list is returned so they are still tried;
        // e.g. dcs [a, b] with both cached gives [a, b].
        return availableDCs.isEmpty() ? dcs : availableDCs;
    }

    private void readAllSecurityLogs(final List<String> dcs, final long afterMs, final boolean connectionsMonitored) {
        // One controller is read on the calling thread; several get one pool task each, and the
        // latch blocks until all tasks end.
        if (dcs.size() == 1) {
            readDcSecurityLogs(dcs.get(0), afterMs, connectionsMonitored);
        } else {
            CountDownLatch doneSignal = new CountDownLatch(dcs.size());
            for (final String dc : dcs) {
                threadPool.execute(() -> {
                    try {
                        if (!stopped.get()) {
                            readDcSecurityLogs(dc, afterMs, connectionsMonitored);
                        }
                    } finally {
                        // Counted down in finally so a task that throws cannot leave await blocked
                        // forever.
                        doneSignal.countDown();
                    }
                });
            }
            try {
                doneSignal.await();
            } catch (InterruptedException e) {
                log.warn("DCs forEach interrupted");
                Thread.currentThread().interrupt();
                throw new AgentInterruptedException("DCs forEach interrupted");
            }
        }
    }

    private void readDcSecurityLogs(final String dc, final long afterMs,
                                    final boolean connectionsMonitored) {
        final DCSessions sessions = dcSessions.computeIfAbsent(dc, DCSessions::new);
        // An entry with no time set has its sessions cleared before the read.
        if (sessions.getTime() == null) {
            sessions.getSessions().clear();
        }
        EventsConsumer ec = new EventsConsumer(sessions, connectionsMonitored ? connections : null,
            timespanMillis, addressFmt);
        try {
            eventsProvider.requestEvents(dc, afterMs, ec);
        } catch (final AgentInterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug(dc + ": events receive interrupted", e);
            }
            // An interrupted read returns without touching connections or statistics, though the
            // finally block still counts its events.
            return;
        } catch (final Throwable t) {
            // A controller is marked unresponsive only if it timed out or failed with an
            // IOException cause before any query was counted.
            if ((t instanceof TimeoutException || t.getCause() instanceof IOException) &&
                ec.getQueriesCounter() == 0) {
                log.info(dc + " is unresponsive");
                unresponsiveCache.add(dc);
            }
            onReadDCLogsFailed(dc, sessions, t);
        } finally {
            eventsCountSinceGC.addAndGet(ec.getEventsReceived());
        }

        // Runs after failed reads too, so sessions gathered before the failure still reach
        // connections; one failing session does not stop the rest.
        if (connectionsMonitored) {
            sessions.getSessions().forEach((id, s) -> {
                try {
                    connections.putSession(s, false);
                } catch (Exception e) {
                    log.warn(dc + ": put session failed: " + e);
                }
            });
        } else {
            sessions.removeLoggedOffSessions();
        }
        ec.logStat();
    }

    private void onReadDCLogsFailed(final String dc, final DCSessions sessions, final Throwable t) {
        if (log.isTraceEnabled()) {
            log.warn(dc + " failed", t);
        } else {
            log.warn(dc + ": request failed: " + t);
        }
        String exc = t.getMessage() != null ? t.getMessage() : t.toString();
        String prevExc = sessions.setException(exc);
        // Only a message differing from the stored one is sent to logService, so the same error
        // repeated across polls is reported once until init resets it.
        if (!exc.equals(prevExc)) {
            logService.warn(500, String.format(
                "%s. %s: event logs request failed: %s",
                "User identity monitor", dc, exc));
        }
    }

    /**
     * Example: monitored with a one-hour window gives 70 minutes; with a 30-minute property cap it
     * gives 30 minutes; unmonitored gives two hours or the smaller cap.
     */
    private long getLookbackMs(final boolean connectionsMonitored) {
        long lookback = connectionsMonitored ? (timespanMillis + TIMESPAN_OVERFLOW_MS) : DEFAULT_TIMESPAN_MS;
        return LOOKBACK_MS == 0 ? lookback : Math.min(LOOKBACK_MS, lookback);
    }

    private static void gc() {
        System.gc();
        System.runFinalization();
        log.info("Run GC: " + Runtime.getRuntime().totalMemory());
    }
}
