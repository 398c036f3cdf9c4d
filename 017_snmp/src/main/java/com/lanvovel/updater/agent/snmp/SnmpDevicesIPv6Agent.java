/*
 * Device agent for watchlist 6 that takes its href from the IPv6 devices URL in SnmpContext.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.updater.agent.AgentOperation;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Watchlist #6
 */
public class SnmpDevicesIPv6Agent extends AbstractSnmpDeviceAgent {

    private static final int WL_ID = 6;

    public SnmpDevicesIPv6Agent() {
        super(102, WL_ID);
    }

    @Override
    public String getName() {
        return "SNMP devices IPv6";
    }

    @Override
    public void init(AgentOperation op) {
        href = createURL(SnmpContext.getInstance().getIpv6DevicesUrl());
    }

    @Override
    protected boolean isSupportedInetAddress(InetAddress expAddress, InetAddress mngtAddress) {
        // Either address being IPv6 is enough, so a mixed IPv4/IPv6 pair lands here and is refused
        // by the IPv4 agent's both-IPv4 check.
        return expAddress instanceof Inet6Address || mngtAddress instanceof Inet6Address;
    }

}
