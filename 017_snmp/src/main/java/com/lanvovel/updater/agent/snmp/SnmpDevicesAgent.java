/*
 * Device agent for IPv4 devices on watchlist 1. init points href at the IPv4 devices URL from
 * SnmpContext, and it accepts only address pairs whose expected and management addresses are both
 * IPv4.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.updater.agent.AgentOperation;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Watchlist #1
 */
public class SnmpDevicesAgent extends AbstractSnmpDeviceAgent {

    private static final int WL_ID = 1;

    public SnmpDevicesAgent() {
        super(101, WL_ID);
    }

    @Override
    public String getName() {
        return "SNMP devices IPv4";
    }

    @Override
    public void init(AgentOperation op) {
        href = createURL(SnmpContext.getInstance().getIpv4DevicesUrl());
    }

    @Override
    protected boolean isSupportedInetAddress(InetAddress expAddress, InetAddress mngtAddress) {
        return expAddress instanceof Inet4Address && mngtAddress instanceof Inet4Address;
    }

}
