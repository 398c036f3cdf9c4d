package com.lanvovel.updater.agent.account.entity;

/**
 * A logon session read from a domain controller: its account, address, start and end (CIM or
 * ISO time strings) and the time it was last recorded in milliseconds (0 = not yet recorded).
 */
public class AccountSession {
    private final DCIdp idp;
    private final String accountName;
    private String address;
    private String start;
    private String end;
    private long time;

    public AccountSession(DCIdp idp, String accountName, String address) {
        this.idp = idp;
        this.accountName = accountName;
        this.address = address;
    }

    public DCIdp getIdp() {
        return idp;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String toString() {
        return "AccountSession{account=" + accountName + ", address=" + address + ", start=" + start + ", end=" + end + '}';
    }
}
