/*
 * Redundancy state of a first-hop group, with a mapping from VRRP numeric states.
 */
package com.lanvovel.updater.agent.snmp;

public enum FhrpState {
    UNKNOWN,
    INITIALIZE,
    BACKUP,
    ACTIVE;

    private static final int VRRP_INITIALIZE = 1;
    private static final int VRRP_BACKUP = 2;
    private static final int VRRP_MASTER = 3;

    /**
     * 1, 2 and 3 map to INITIALIZE, BACKUP and ACTIVE (VRRP master); null or any other value gives
     * UNKNOWN.
     */
    public static FhrpState fromVrrp(Integer state) {
        if (state == null) {
            return UNKNOWN;
        }
        FhrpState result;
        switch (state) {
            case VRRP_INITIALIZE:
                result = INITIALIZE;
                break;
            case VRRP_BACKUP:
                result = BACKUP;
                break;
            case VRRP_MASTER:
                result = ACTIVE;
                break;
            default:
                result = UNKNOWN;
        }
        return result;
    }

}
