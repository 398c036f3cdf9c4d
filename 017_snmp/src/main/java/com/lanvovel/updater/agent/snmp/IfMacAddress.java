/*
 * Holds one forwarding-table row: the interface index, a destination MAC packed into a long and an
 * optional remote STP port. Equality and hashing cover all three fields, so two rows that differ
 * only in STP port count as distinct set or map keys.
 */
package com.lanvovel.updater.agent.snmp;

import java.util.Objects;

/**
 * SNMP {@code dot1qTpFdbEntry | dot1dTpFdbEntry} data holder
 */
public final class IfMacAddress {
    private final int ifIndex;
    private final long destMac;
    /**
     * STP port of the remote side on the outward-bound interface;
     * null if not applicable
     */
    private final Integer destStpPort;
    public IfMacAddress(int ifIndex, long remoteAddr, Integer remoteStpPort) {
        this.ifIndex = ifIndex;
        this.destMac = remoteAddr;
        this.destStpPort = remoteStpPort;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public long getDestMac() {
        return destMac;
    }

    public Integer getDestStpPort() {
        return destStpPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        IfMacAddress that = (IfMacAddress) o;
        // Objects.equals makes two null STP ports equal.
        return ifIndex == that.ifIndex &&
                destMac == that.destMac &&
                Objects.equals(destStpPort, that.destStpPort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ifIndex, destMac, destStpPort);
    }

    @Override
    public String toString() {
        // A null STP port prints as "null"; a port of 5 prints as 0005.
        return String.format("{ifIndex=%d, destMac=%012x, destStpPort=%04x}", ifIndex, destMac, destStpPort);
    }
}
