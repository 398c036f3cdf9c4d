/*
 * Interface type codes as int constants; interface fields are implicitly public static final, so
 * the type only groups named numbers.
 */
package com.lanvovel.updater.agent.snmp;

public interface IanaIfType {
    int other = 1;
    int ethernetCsmacd = 6;
    int softwareLoopback = 24;
    int gigabitEthernet = 117;
    int propVirtual = 53;
    int tunnel = 131;
    int l2vlan = 135;
    int mplsTunnel = 150;
    int ieee8023adLag = 161;
    int docsCableDownstream = 128;
    int docsCableUpstream = 129;
    int opticalChannel = 195;
    int opticalTransport = 196;
    int macSecControlledIF = 231;
    int macSecUncontrolledIF = 232;
}
