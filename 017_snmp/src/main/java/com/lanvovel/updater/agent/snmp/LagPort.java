package com.lanvovel.updater.agent.snmp;

/**
 * Per-device port LACP derived state. {@code dot3adAggPortTable} (IEEE 8023-LAG-MIB).
 *
 * @param attachedAggId    aggregation group this port belongs to, 0 = not a member
 * @param partnerSystemId  remote LACP system MAC, 0 = no partner negotiated
 * @param partnerOperState raw LACP partner oper-state bitfield, -1 = unknown
 */
public record LagPort(int attachedAggId, long partnerSystemId, int partnerOperState) {

    /** attachedAggId value of a port that is not an aggregation member */
    public static final int NO_AGG = 0;
    /** partnerOperState value when the state is unknown */
    public static final int UNKNOWN_STATE = -1;

    // LACP oper-state bits
    private static final int EXPIRED = 0x01;
    /**
     * LACP oper-state bits: Expired is 0x01, Defaulted is 0x02.
     */
    private static final int DEFAULTED = 0x02;

    public boolean isLagMember() {
        return attachedAggId != NO_AGG;
    }

    /** Partner oper-state has the Defaulted bit set. */
    public boolean isDefaulted() {
        // UNKNOWN_STATE is -1 with every bit set. Without this check an unknown state would read
        // as Defaulted.
        return partnerOperState != UNKNOWN_STATE && (partnerOperState & DEFAULTED) != 0;
    }

    /** Partner oper-state has the Expired bit set. */
    public boolean isExpired() {
        // Same guard as isDefaulted: unknown state never reads as Expired.
        return partnerOperState != UNKNOWN_STATE && (partnerOperState & EXPIRED) != 0;
    }

    /** Negotiated LAG member: declared aggregation, partner identity known, neither Defaulted nor Expired. */
    public boolean hasNegotiatedPartner() {
        // A partner system id of 0 means no partner was negotiated.
        return isLagMember()
                && partnerOperState != UNKNOWN_STATE
                && !isDefaulted()
                && !isExpired()
                && partnerSystemId != 0L;
    }
}
