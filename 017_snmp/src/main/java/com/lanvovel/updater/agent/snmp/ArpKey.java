/*
 * Record key pairing an interface index with an address; equality compares both.
 */
package com.lanvovel.updater.agent.snmp;

import java.net.InetAddress;

public record ArpKey(int ifIndex, InetAddress address) {

}
