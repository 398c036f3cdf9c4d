/*
 * Immutable record of one Okta log event, reduced to what connection tracking needs: account id
 * and name, client IP, normalized action, the raw event type string and the publish time.
 * OktaClient creates these records, with a null IP for clear events built from targets.
 * OktaClientSet keys connections on the name and formatted IP, and removes connections by account
 * id on clears.
 */
package com.lanvovel.updater.agent.account.okta;

import java.util.Date;

public class OktaEvent {
    private final String accountId;
    private final String accountName;
    private final String ipAddress;
    /**
     * Normalized action that decides how the event is applied, while originEventType keeps the raw
     * Okta string for logging.
     */
    private final OktaEventType eventType;
    private final String originEventType;
    private final Date timestamp;

    public OktaEvent(String accountId, String accountName, String ipAddress, OktaEventType eventType,
                     String originEventType, Date timestamp) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.ipAddress = ipAddress;
        this.eventType = eventType;
        this.originEventType = originEventType;
        this.timestamp = timestamp;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public OktaEventType getEventType() {
        return this.eventType;
    }

    public String getOriginEventType() {
        return this.originEventType;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public String toString() {
        return "OktaEvent{accountId='" + this.accountId + "', accountName='" + this.accountName + "', ipAddress='" + this.ipAddress + "', eventType=" + this.eventType + ", type=" + this.originEventType + ", timestamp=" + this.timestamp + '}';
    }
}
