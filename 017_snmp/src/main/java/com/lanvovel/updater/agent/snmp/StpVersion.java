/*
 * Maps an STP version number to one of three constants, each holding a port mask.
 */
package com.lanvovel.updater.agent.snmp;

public enum StpVersion {

    UNKNOWN(-1, 0x0fff),
    COMPATIBLE(0, 0x00ff),
    RSTP(2, 0x0fff);

    private final int version;
    private final int portMask;

    StpVersion(int version, int portMask) {
        this.version = version;
        this.portMask = portMask;
    }

    public int getVersion() {
        return version;
    }

    public int getPortMask() {
        return portMask;
    }

    /**
     * Version 0 gives COMPATIBLE, 2 or above (for example 3) gives RSTP, and 1 or any negative
     * value gives UNKNOWN.
     */
    public static StpVersion getByVersion(int version) {
        return version == 0 ? COMPATIBLE : (version >= RSTP.getVersion()) ? RSTP : UNKNOWN;
    }
}
