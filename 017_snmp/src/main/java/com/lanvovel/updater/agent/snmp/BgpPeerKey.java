package com.lanvovel.updater.agent.snmp;

import java.net.InetAddress;

/**
 * Composite key object to distinguish BGP peers from each other.
 */
public record BgpPeerKey(InetAddress address, String identifier) {

}
