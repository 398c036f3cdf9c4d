/*
 * Value key that pairs an account name with an address, used as the map key for tracked
 * workstation connections. equals compares both strings and hashCode combines their hashes,
 * caching the result in a mutable field.
 */
package com.lanvovel.updater.agent.account.entity;

public final class WConnection {
    private final String accountName;
    private final String address;
    /**
     * Cached hash where 0 means not yet computed, so a pair whose combined hash really is 0 is
     * recomputed on each call.
     */
    private int hash;

    public WConnection(String accountName, String address) {
        this.accountName = accountName;
        this.address = address;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getAddress() {
        return this.address;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            WConnection that = (WConnection)o;
            // Both fields must be non-null, because equals and hashCode call methods on them
            // directly.
            if (!this.accountName.equals(that.accountName)) {
                return false;
            } else {
                return this.address.equals(that.address);
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        int h = this.hash;
        if (h == 0) {
            h = this.accountName.hashCode();
            // Example: an account hash of 7 and an address hash of 3 give 31 * 7 + 3 = 220.
            h = 31 * h + this.address.hashCode();
            this.hash = h;
        }

        return h;
    }

    public String toString() {
        return "WConnection{account='" + this.accountName + "', address=" + this.address + "}";
    }
}
