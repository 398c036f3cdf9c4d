package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.SnmpDevice;

import java.util.List;

/**
 * The FHRP and routing evidence that gateway edges are directed by.
 */
record GatewayEvidence(FhrpGateways fhrp, RouteGateways routes) {

    /**
     * Both kinds of evidence are built from the full device list, not from one component.
     */
    static GatewayEvidence build(List<SnmpDevice> devices, TopologyGraph graph) {
        return new GatewayEvidence(FhrpGateways.build(devices), RouteGateways.build(devices, graph));
    }
}
