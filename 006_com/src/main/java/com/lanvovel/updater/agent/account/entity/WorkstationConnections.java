/*
 * Tracks live workstation logons in a concurrent map keyed by account and address, with each entry
 * holding its provider and last-seen time. putSession turns an account session into an entry and
 * only ever moves the time forward. removeOutdated drops entries older than a cutoff, so calling
 * it periodically keeps the map limited to recent sessions.
 */
package com.lanvovel.updater.agent.account.entity;

import com.lanvovel.updater.agent.account.CimDateTime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkstationConnections {
    private final Map<WConnection, WConnectionProperties<DCIdp>> connections = new ConcurrentHashMap();

    public WorkstationConnections() {
    }

    public Map<WConnection, WConnectionProperties<DCIdp>> getConnections() {
        return this.connections;
    }

    public int size() {
        return this.connections.size();
    }

    public void putSession(AccountSession s, boolean updateDc) {
        if (s.getAddress() == null) {
            return;
        }
        long time;
        // An open session with no end time is recorded only once, because a non-zero stored time
        // means it was handled before.
        if (s.getEnd() == null) {
            if (s.getTime() != 0L) {
                return;
            }
            time = CimDateTime.parse(s.getStart());
        } else {
            time = CimDateTime.parse(s.getEnd());
        }
        // The parsed time is written back to the session, and that is what makes the check above
        // skip it next time.
        s.setTime(time);
        WConnection con = new WConnection(s.getAccountName(), s.getAddress());
        WConnectionProperties<DCIdp> prev = this.connections.get(con);
        if (prev == null) {
            // putIfAbsent settles a race: when another thread inserted first, its entry is
            // returned and updated below instead of being replaced.
            prev = this.connections.putIfAbsent(con, new WConnectionProperties<>(s.getIdp(), time));
            if (prev == null) {
                return;
            }
        }

        // advance the stored time only forward, retrying on concurrent updates
        long prevTime;
        while ((prevTime = prev.getTimeMillis()) < time && !prev.compareAndSetTimeMillis(prevTime, time)) {

        }

        // The provider is replaced even when the stored time did not advance.
        if (updateDc) {
            prev.setIdp(s.getIdp());
        }
    }

    public void removeOutdated(long thresholdMs) {
        // Strict comparison: an entry whose time equals the threshold is kept.
        this.connections.entrySet().removeIf((e) -> e.getValue().getTimeMillis() < thresholdMs);
    }
}
