/*
 * Pulls domain controller security-log events in time windows, for subclasses to run against a
 * transport. buildQuery turns a CimInterval into a WQL query over Win32_NTLogEvent for a fixed set
 * of event identifiers. getQueryFirstInterval starts at the later of the caller's time and the
 * time stored in the sessions, and getQueryNextInterval chains windows of at most
 * MAX_TIME_INTERVAL. stop and assertNotStopped share the stopped flag.
 */
package com.lanvovel.updater.agent.account.wmi;

import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.updater.agent.account.AgentUtils;
import com.lanvovel.updater.agent.account.CimDateTime;
import com.lanvovel.updater.agent.account.entity.CimInterval;
import com.lanvovel.updater.agent.account.entity.DCSessions;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractDCEventsProvider implements IDCEventsProvider {
    /**
     * Window width is read in minutes from the wmiQuerySpan property and converted to
     * milliseconds, so the default of 5 gives 300000 ms.
     */
    protected static final long MAX_TIME_INTERVAL = TimeUnit.MINUTES
        .toMillis(AgentUtils.getSystemLongProperty("wmiQuerySpan", 5));
    /**
     * Milliseconds, from the wmiQueryTimeout property with a default of 30000.
     */
    protected static final long WMI_QUERY_TIMEOUT = AgentUtils.getSystemLongProperty("wmiQueryTimeout", 30000);

    protected static final String REC_NUMBER_FLD = "RecordNumber";
    protected static final String TIME_WRITTEN_FLD = "TimeWritten";
    protected static final String EVENT_ID_FLD = "EventIdentifier";
    protected static final String MESSAGE_FLD = "Message";

    /**
     * Also serves as the monitor object, so stop can wake a thread that is waiting on it.
     */
    protected final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Defaults to 10000; subclasses may narrow it in setEventsLimit.
     */
    protected int eventsLimit = 10000;

    @Override
    public void stop() {
        // The flag is set before notifyAll, so a woken waiter that then calls assertNotStopped
        // sees it and throws.
        stopped.set(true);

        synchronized (stopped) {
            stopped.notifyAll();
        }
    }

    protected void assertNotStopped() {
        if (stopped.get()) {
            throw new AgentInterruptedException("WMI Events Provider interrupted");
        }
    }

    /**
     * When ignoreLogoffEvents is true, identifiers 4634 and 4647 are left out. The lower bound is
     * inclusive and the upper bound exclusive, so back-to-back windows never both match the same
     * TimeWritten. A null bound leaves that side open.
     */
    protected static String buildQuery(CimInterval cimInt, boolean ignoreLogoffEvents) {
        return "Select RecordNumber, TimeWritten, EventIdentifier, Message from Win32_NTLogEvent where Logfile = 'Security' and " +
            "(EventIdentifier=4624 or " +
            (ignoreLogoffEvents ? "" : "EventIdentifier=4634 or EventIdentifier=4647 or ") +
            "EventIdentifier=4768 or EventIdentifier=4769 or EventIdentifier=4770)" +
            (cimInt.getAfter() != null ? " and TimeWritten >= '" + cimInt.getAfter() + "'" : "") +
            (cimInt.getBefore() != null ? " and TimeWritten < '" + cimInt.getBefore() + "'" : "");
    }

    /**
     * The stored time wins only if it is later. For example, afterMillis 1000 and a stored time
     * parsing to 5000 give a window that starts at 5000, rounded to the second.
     */
    protected static CimInterval getQueryFirstInterval(DCSessions sessions, long afterMillis) {
        String timeStr = sessions.getTime();
        if (timeStr != null) {
            long ms = CimDateTime.parse(timeStr);
            if (ms > afterMillis) {
                afterMillis = ms;
            }
        }
        return CimDateTime.getNextInterval(CimDateTime.roundToSecond(afterMillis), MAX_TIME_INTERVAL);
    }

    /**
     * Each window starts where the previous one ended. A window with no upper bound yields null,
     * which ends the caller's loop.
     */
    protected CimInterval getQueryNextInterval(CimInterval cimInt) {
        return cimInt.getBeforeMillis() != null ? CimDateTime.getNextInterval(cimInt.getBeforeMillis(), MAX_TIME_INTERVAL) : null;
    }

    /**
     * Moves the stored time forward to the window start only when it is missing or earlier, so it
     * never goes backward.
     */
    protected static void updateLastEventTime(DCSessions sessions, CimInterval cimInt) {
        String lastEventTime = sessions.getTime();
        String requestTime = cimInt.getAfter();
        if (lastEventTime == null || CimDateTime.parse(lastEventTime) < CimDateTime.parse(requestTime)) {
            sessions.setTime(requestTime);
        }
    }
}
