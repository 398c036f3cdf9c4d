/*
 * Immutable view of one first-hop redundancy group on an interface, with its state, virtual
 * addresses and currently active address.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.List;

public record FhrpGroup(int ifIndex, int groupId, FhrpState state, List<InetAddress> virtualAddresses,
                        InetAddress activeAddress) {

    public FhrpGroup {
        // Null becomes an empty list; otherwise an unmodifiable copy is kept, and List.copyOf
        // rejects null elements.
        virtualAddresses = virtualAddresses != null ? List.copyOf(virtualAddresses) : List.of();
    }

    public boolean isActive() {
        return state == FhrpState.ACTIVE;
    }

    /**
     * True only when an active address is known and the state is ACTIVE or BACKUP.
     */
    public boolean hasTrustedActive() {
        return activeAddress != null && (state == FhrpState.ACTIVE || state == FhrpState.BACKUP);
    }

    @Override
    public String toString() {
        StringBuilder bld = new StringBuilder("{ifIdx=").append(ifIndex)
                .append(", vrId=").append(groupId)
                .append(", state=").append(state);
        if (!virtualAddresses.isEmpty()) {
            bld.append(", virtual=[");
            for (int i = 0; i < virtualAddresses.size(); i++) {
                if (i > 0) {
                    bld.append(',');
                }
                bld.append(InetAddresses.toAddrString(virtualAddresses.get(i)));
            }
            bld.append(']');
        }
        if (activeAddress != null) {
            bld.append(", active=").append(InetAddresses.toAddrString(activeAddress));
        }
        return bld.append('}').toString();
    }
}
