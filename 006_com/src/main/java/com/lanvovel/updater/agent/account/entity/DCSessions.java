/*
 * Tracks account sessions by logon id for one named source, together with a time string, a record
 * number and the last exception text. Logon and logoff events for the same id merge into one
 * session object, whichever arrives first. The remove methods prune sessions that have ended or
 * are older than a cutoff. The scalar fields are atomic, but the session map is a plain HashMap.
 */
package com.lanvovel.updater.agent.account.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class DCSessions {
    private final String name;
    private final Map<String, AccountSession> sessions = new HashMap<>();
    private final AtomicReference<String> time = new AtomicReference<>();
    private final AtomicLong recordNumber = new AtomicLong();
    private final AtomicReference<String> exception = new AtomicReference<>();

    public DCSessions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time.get();
    }

    public void setTime(String time) {
        this.time.set(time);
    }

    public long getRecordNumber() {
        return recordNumber.get();
    }

    public void setRecordNumber(long recordNumber) {
        if (recordNumber != 0xFFFF_FFFFL) {
            this.recordNumber.set(recordNumber);
        } else {
            // the 0xFFFF_FFFF marker resets the record number
            this.recordNumber.set(0);
        }
    }

    public String getException() {
        return exception.get();
    }

    /**
     * Returns the previous exception text, so a caller can tell whether the value changed.
     */
    public String setException(String exception) {
        return this.exception.getAndSet(exception);
    }

    public Map<String, AccountSession> getSessions() {
        return sessions;
    }

    public AccountSession getSession(String logonId) {
        return sessions.get(logonId);
    }

    /**
     * If a logoff already created the entry, only its start and address are updated in place and
     * its end is kept. The passed session is then discarded.
     */
    public void putLogonSession(String logonId, AccountSession session) {
        AccountSession sessionOld = sessions.putIfAbsent(logonId, session);
        if (sessionOld != null) {
            sessionOld.setStart(session.getStart());
            sessionOld.setAddress(session.getAddress());
        }
    }

    /**
     * Only the end is copied onto an existing session; its start and address are kept.
     */
    public void putLogoffSession(String logonId, AccountSession session) {
        AccountSession sessionOld = sessions.putIfAbsent(logonId, session);
        if (sessionOld != null) {
            sessionOld.setEnd(session.getEnd());
        }
    }

    public void removeLoggedOffSessions() {
        sessions.entrySet().removeIf(e -> e.getValue().getEnd() != null);
    }

    /**
     * Drops sessions whose getTime() is strictly below the threshold.
     */
    public void removeOutdated(long thresholdMs) {
        sessions.entrySet().removeIf(e -> e.getValue().getTime() < thresholdMs);
    }

}
