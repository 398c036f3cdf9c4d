package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.DiscoveryType;

/**
 * The layer a connection belongs to, by its discovery type.
 */
enum EdgeKind {
    L3, L2;

    static EdgeKind of(DiscoveryType type) {
        switch (type) {
            case BGP:
            case OSPF:
            case IP_FORWARDING:
                return L3;
            case BRIDGE:
            case LLDP:
            case CDP:
                return L2;
        }

        // A discovery type not listed above fails here instead of being given a layer.
        throw new IncompatibleClassChangeError();
    }
}
