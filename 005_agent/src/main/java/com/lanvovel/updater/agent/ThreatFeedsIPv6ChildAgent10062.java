/*
 * Narrows ThreatFeedsChildAgent10062 to watch list 29 and, through isApplicable, to 16-byte (IPv6)
 * addresses.
 */
package com.lanvovel.updater.agent;

/**
 * The Agent collects data for WL #29 .
 *
 */
public class ThreatFeedsIPv6ChildAgent10062 extends ThreatFeedsChildAgent10062 {

    private static final int WL_ID = 29;

    public int getId() {
        return 1006223;
    }

    public String getName() {
        return "Security Threat Feeds IPv6 addresses for 10062";
    }

    @Override
    public int getWatchListId() {
        return WL_ID;
    }

    /**
     * Only the array length is tested, so any other length, including 4, is rejected.
     */
    @Override
    protected boolean isApplicable(byte[] address) {
        return address.length == 16;
    }
}
