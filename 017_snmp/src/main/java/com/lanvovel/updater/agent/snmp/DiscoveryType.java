/*
 * Six kinds of discovery source as plain constants, with no fields or behaviour.
 */
package com.lanvovel.updater.agent.snmp;

public enum DiscoveryType {
    CDP, LLDP, BRIDGE, IP_FORWARDING, BGP, OSPF
}
