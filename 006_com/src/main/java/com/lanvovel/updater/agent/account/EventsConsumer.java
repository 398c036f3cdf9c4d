/*
 * Parses the text messages of numbered, timestamped events for one DCSessions and turns them into
 * AccountSession records. accept is the entry point: it counts the event, tracks the record-number
 * window since the last reset, and dispatches on the event id. Logon and logoff events are parsed
 * into sessions stored in DCSessions, keyed by logon id. Kerberos request events are parsed into
 * sessions stored in WorkstationConnections, and only when that object was supplied. Both parsers
 * move one line iterator forward through named sections, so a section is found only if it comes
 * after the ones already read.
 */
package com.lanvovel.updater.agent.account;

import com.lanvovel.updater.agent.account.entity.AccountSession;
import com.lanvovel.updater.agent.account.entity.AddressFormatter;
import com.lanvovel.updater.agent.account.entity.DCIdp;
import com.lanvovel.updater.agent.account.entity.DCSessions;
import com.lanvovel.updater.agent.account.entity.WorkstationConnections;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventsConsumer {
    private static final Log log = LogFactory.getLog(EventsConsumer.class);

    /**
     * Events with this id are parsed as logons; ids 4634 and 4647 in accept take the logoff path
     * instead.
     */
    private static final int LOGON_EVENT_ID = 4624;

    private final DCSessions sessions;
    private final WorkstationConnections connections;
    private final DCIdp idp;
    private final AddressFormatter addressFmt;

    /**
     * queriesCounter and eventsReceived are fed only by addEventsReceived, while eventsProcessed
     * is fed by accept; logStat reports them side by side.
     */
    private int queriesCounter;
    private int eventsReceived;
    private int eventsProcessed;

    private int logonEventsCounter;
    private int logoffEventsCounter;
    private int kerberosEventsCounter;

    /**
     * The window is set in full by the first event after construction or reset; later events can
     * only lower the minimum, so the max values stay those of that first event.
     */
    private long maxRecordNumber;
    private long minRecordNumber;
    private String maxTime;
    private String minTime;
    /**
     * Starts true so the very first accepted event seeds the window and the DCSessions record
     * number and time.
     */
    private boolean firstEvent = true;

    public EventsConsumer(DCSessions sessions, WorkstationConnections connections, long timeoutMillis,
                          AddressFormatter addressFmt) {
        this.sessions = sessions;
        this.connections = connections;
        // One DCIdp, built from the sessions' name and the timeout, is shared by every
        // AccountSession this consumer creates.
        idp = new DCIdp(sessions.getName(), timeoutMillis);
        this.addressFmt = addressFmt;
    }

    public DCSessions getSessions() {
        return sessions;
    }

    public boolean connectionsMonitored() {
        return connections != null;
    }

    public void logStat() {
        if (log.isInfoEnabled()) {
            log.info("Stat: dc=" + sessions.getName() +
                    " eventsRcv=" + eventsReceived + " events=" + eventsProcessed +
                    " min_num=" + minRecordNumber + " max_num=" + maxRecordNumber +
                    " min_time=" + minTime + " max_time=" + maxTime +
                    " logon=" + logonEventsCounter + " logoff=" + logoffEventsCounter + " krb=" + kerberosEventsCounter +
                    " sessions=" + sessions.getSessions().size());
        }
    }

    /**
     * Makes the next accepted event seed the window again and overwrite the record number and time
     * on DCSessions; counters are not cleared.
     */
    public void reset() {
        firstEvent = true;
    }

    public int getEventsReceived() {
        return eventsReceived;
    }

    /**
     * Called once per query with the number of events it returned, so for example three calls with
     * 10, 0 and 5 leave eventsReceived at 15 and queriesCounter at 3.
     */
    public void addEventsReceived(int events) {
        eventsReceived += events;
        queriesCounter++;
    }

    public int getQueriesCounter() {
        return queriesCounter;
    }

    /**
     * Every call counts as processed, including events whose id falls to the default branch.
     */
    public void accept(long recNumber, int eventId, String time, String message) {
        eventsProcessed++;

        // Events are expected newest first, so the first one carries the highest record number and
        // its number and time are stored on DCSessions.
        if (firstEvent) {
            sessions.setRecordNumber(recNumber);
            sessions.setTime(time);

            maxRecordNumber = recNumber;
            minRecordNumber = recNumber;
            maxTime = time;
            minTime = time;

            firstEvent = false;
        }
        else if (recNumber < minRecordNumber) {
            minRecordNumber = recNumber;
            minTime = time;
        }
        else if (log.isDebugEnabled()) {
            log.debug("Unexpected events order: dc=" + sessions.getName() + " num=" + recNumber);
        }

        // Logon ids pass true and logoff ids false; 4768 and 4769 have their failure or result
        // code checked, 4770 does not.
        switch (eventId) {
            case LOGON_EVENT_ID:
                onLogonEvent(recNumber, eventId, time, message, true);
                break;
            case 4634:
            case 4647:
                onLogonEvent(recNumber, eventId, time, message, false);
                break;
            case 4768:
            case 4769:
                onKerberosRequestEvent(recNumber, eventId, time, message, true);
                break;
            case 4770:
                onKerberosRequestEvent(recNumber, eventId, time, message, false);
                break;
            default:
                if (log.isDebugEnabled()) {
                    log.debug(sessions.getName() + ": unexpected event_id: " + eventId);
                }
        }
    }

    //filter events: exclude service accounts
    //filter: exclude localhost address
    private void onLogonEvent(long recNumber, int eventId, String time, String message, boolean isLogon) {
        // Logons read the "New Logon:" section and logoffs the "Subject:" section; the loop below
        // stops as soon as logon id, account name and domain have each been read once, or at the
        // next section header.
        Iterator<String> lines = message.lines().iterator();
        String logonId = null;
        String accountName = null;
        String accountDomain = null;
        String address = null;
        int requiredFields = 3;

        //find new logon section
        if (!toSection(lines, isLogon ? "New Logon:" : "Subject:")) {
            if (log.isTraceEnabled()) {
                log.trace("Invalid message: dc=" + sessions.getName() + "msg=" + message);
            }
            return;
        }
        //parse properties
        while (lines.hasNext() && requiredFields > 0) {
            String l = lines.next();

            if (logonId == null && l.contains("Logon ID:")) {
                logonId = getPropertyValue(l);

                // A logon id of "0x0" or "-" rejects the whole event rather than just this field.
                if (logonId == null || "0x0".equals(logonId) || "-".equals(logonId)) {
                    return; //localhost or invalid event
                }
                requiredFields--;
            }
            else if (accountName == null && l.contains("Account Name:")) {
                accountName = getPropertyValue(l);

                if (accountName == null || "-".equals(accountName) || isExcludeAccount(accountName)) {
                    return; //invalid or service account
                }
                requiredFields--;
            }
            else if (accountDomain == null && l.contains("Account Domain:")) {
                accountDomain = getPropertyValue(l);

                if ("NT AUTHORITY".equals(accountDomain)) {
                    return; //predefined account: LocalSystem, LocalService, NetworkService, ...
                }
                requiredFields--;
            }
            else if (isSectionEnd(l)) {
                break;
            }
        }
        //check that all fields are present
        if (requiredFields > 0) {
            if (log.isTraceEnabled()) {
                log.trace("Some required fields are missing: dc=" + sessions.getName() + " msg=" + message);
            }
            return;
        }
        //parse address (LOGON event only)
        if (isLogon) {
            // The address lookup continues on the same iterator, so "Network Information:" must
            // follow the logon section in the message.
            if ((address = getAddress("Network Address:", lines, message)) == null) {
                return;
            }
        }
        //add new session
        if (log.isTraceEnabled()) {
            log.trace("dc=" + sessions.getName() + " num=" + recNumber + " time=" + time + " eventId=" + eventId +
                    " logonId=" + logonId + " account=" + accountName + " address=" + address);
        }
        // For logoffs the address stays null, since only logons read a network section.
        AccountSession session = new AccountSession(idp, accountName, address);

        if (isLogon) {
            logonEventsCounter++;
            session.setStart(time);
            sessions.putLogonSession(logonId, session);
        }
        else {
            logoffEventsCounter++;
            session.setEnd(time);
            sessions.putLogoffSession(logonId, session);
        }
    }

    //filter: exclude service accounts and address
    private void onKerberosRequestEvent(long recNumber, int eventId, String time, String message, boolean checkErrorCode) {
        if (connections == null) { //Kerberos events not enabled
            return;
        }

        // Sections are searched in the order account, network, additional information on one
        // iterator; a missing or earlier-placed section makes the event be skipped.
        Iterator<String> lines = message.lines().iterator();
        //find account info section
        if (!toSection(lines, "Account Information:")) {
            if (log.isTraceEnabled()) {
                log.trace("Account Information section is missing: dc=" + sessions.getName() + " msg=" + message);
            }
            return;
        }
        //parse account name
        String accountName = null;
        while (lines.hasNext()) {
            String l = lines.next();
            if (l.contains("Account Name:")) {
                accountName = getPropertyValue(l);
                //skip events without account name
                if (accountName == null || "-".equals(accountName)) {
                    return;
                }
                //strip the domain suffix after '@'
                int i = accountName.lastIndexOf('@');

                if (i > 0) {
                    accountName = accountName.substring(0, i);
                }
                if (isExcludeAccount(accountName)) {
                    return; //service account
                }
                break;
            }
            if (isSectionEnd(l)) {
                break;
            }
        }
        if (accountName == null) {
            return;
        }
        //find network info section
        String address = getAddress("Client Address:", lines, message);

        if (address == null) {
            return;
        }
        //find additional info section
        if (!toSection(lines, "Additional Information:")) {
            if (log.isTraceEnabled()) {
                log.trace("Additional Information section is missing: dc=" + sessions.getName() + " msg=" + message);
            }
            return;
        }
        // Only a code of "0x0" or "0" is accepted; an event with no code line before the section
        // end is accepted too.
        if (checkErrorCode) {
            String l;

            while (lines.hasNext()) {
                l = lines.next();
                if (l.contains("Failure Code:") || l.contains("Result Code:")) {
                    String code = getPropertyValue(l);
                    if (!"0x0".equals(code) && !"0".equals(code)) {
                        return;
                    }
                    break;
                }
                else if (isSectionEnd(l)) {
                    break;
                }
            }
        }
        //add new session
        if (log.isTraceEnabled()) {
            log.trace("dc=" + sessions.getName() + " num=" + recNumber + " time=" + time + " eventId=" + eventId +
                    " account=" + accountName + " address=" + address);
        }
        AccountSession as = new AccountSession(idp, accountName, address);

        as.setStart(time);
        // Sessions from Kerberos events always carry a start time and a non-null formatted
        // address.
        connections.putSession(as, true);
        kerberosEventsCounter++;
    }

    /**
     * Consumes lines up to "Network Information:", then reads the first propertyName line before
     * the next header; "-" and "::1" count as no address, and a formatter exception is logged and
     * yields null.
     */
    private String getAddress(String propertyName, Iterator<String> lines, String message) {
        //find network info section
        if (!toSection(lines, "Network Information:")) {
            if (log.isTraceEnabled()) {
                log.trace("Network Information section is missing: dc=" + sessions.getName() + " msg=" + message);
            }
            return null;
        }
        String address = null;

        //parse address
        while (lines.hasNext()) {
            String l = lines.next();
            if (l.contains(propertyName)) {
                address = getPropertyValue(l);
                break;
            }
            if (isSectionEnd(l)) {
                break;
            }
        }
        if (address == null || "-".equals(address) || "::1".equals(address)) {
            return null; //localhost or invalid event
        }
        try {
            return addressFmt.format(address);
        }
        catch (Exception e) {
            log.warn("Invalid address format: " + address);
            return null;
        }
    }

    /**
     * Consumes lines up to and including the first one that starts with sectionName, leaving the
     * iterator on the section's first property; on false the iterator is exhausted.
     */
    private static boolean toSection(Iterator<String> iter, String sectionName) {
        while (iter.hasNext()) {
            if (iter.next().startsWith(sectionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Property lines are indented, so any non-empty line starting with a non-whitespace character
     * is taken as the next section header; blank lines do not end a section.
     */
    private static boolean isSectionEnd(String line) {
        return line.length() > 0 && !Character.isWhitespace(line.charAt(0));
    }

    private static String getPropertyValue(String propStr) {
        int posStart = propStr.indexOf(':') + 1;

        if (posStart > 0 && posStart < propStr.length()) {
            String value = propStr.substring(posStart).trim();
            return value.isEmpty() ? null : value;
        }
        return null;
    }

    /**
     * Requires a non-empty name, which holds for the callers because getPropertyValue never
     * returns an empty string and the '@' strip keeps at least one character.
     */
    private static boolean isExcludeAccount(String accountName) {
        //a name ending with '$' is treated as a service account
        return accountName.charAt(accountName.length() - 1) == '$' || AccountsContext.isExcludeAccount(accountName);
    }

}
