/*
 * Narrows ThreatFeedsChildAgent10062 to watch list 17 and, through isApplicable, to 4-byte (IPv4)
 * addresses.
 */
package com.lanvovel.updater.agent;

/**
 * The Agent collects data for WL #17 .
 *
 */
public class ThreatFeedsIPv4ChildAgent10062 extends ThreatFeedsChildAgent10062 {

    private static final int WL_ID = 17;

    public int getId() {
        return 1006222;
    }

    public String getName() {
        return "Security Threat Feeds IPv4 addresses for 10062";
    }

    @Override
    public int getWatchListId() {
        return WL_ID;
    }

    /**
     * Only the array length is tested, so any other length, including 16, is rejected.
     */
    @Override
    protected boolean isApplicable(byte[] address) {
        return address.length == 4;
    }
}
