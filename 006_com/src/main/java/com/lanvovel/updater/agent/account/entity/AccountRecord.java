/*
 * Immutable value for one account sighting: its identity provider, account name, address and time
 * in milliseconds. AccountRecordCollection creates these and keeps only the newest one per
 * connection key.
 */
package com.lanvovel.updater.agent.account.entity;

public class AccountRecord {
    private final IdentityProvider idp;
    private final String accountName;
    private final String address;
    private final long timeMillis;

    public AccountRecord(IdentityProvider idp, String accountName, String address, long timeMillis) {
        this.idp = idp;
        this.accountName = accountName;
        this.address = address;
        this.timeMillis = timeMillis;
    }

    public IdentityProvider getIdp() {
        return idp;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAddress() {
        return address;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

}
