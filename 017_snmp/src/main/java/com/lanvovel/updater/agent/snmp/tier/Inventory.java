/*
 * Gathers addresses from fully managed devices into one set, then answers membership queries for a
 * single address or for a connection's far end. build is the only way to create an instance, and
 * the set is not changed after that.
 */
package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.Connection;
import com.lanvovel.updater.agent.snmp.IfEntry;
import com.lanvovel.updater.agent.snmp.IpNetwork;
import com.lanvovel.updater.agent.snmp.SnmpDevice;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The set of addresses known to belong to fully managed devices: the management address, the
 * export address, and the address of every interface network. Used to tell an internal peer from
 * an external one.
 */
final class Inventory {

    private final Set<InetAddress> addresses;

    private Inventory(Set<InetAddress> addresses) {
        this.addresses = addresses;
    }

    /**
     * Devices that are not fully managed are skipped. A null export address, interface map or
     * network list is also skipped, and addresses that repeat collapse into one set element.
     */
    static Inventory build(final List<SnmpDevice> devices) {
        final Set<InetAddress> addresses = new HashSet<>();
        for (final SnmpDevice dev : devices) {
            if (!dev.isFullyManaged()) {
                continue;
            }
            addresses.add(dev.getAddress());
            if (dev.getExpIp() != null) {
                addresses.add(dev.getExpIp());
            }
            if (dev.getIfEntries() != null) {
                for (final IfEntry e : dev.getIfEntries().values()) {
                    if (e.getNetworks() != null) {
                        for (final IpNetwork n : e.getNetworks()) {
                            addresses.add(n.getIpAddress());
                        }
                    }
                }
            }
        }
        return new Inventory(addresses);
    }

    boolean contains(final InetAddress addr) {
        // A null address gives false without touching the set.
        return addr != null && addresses.contains(addr);
    }

    boolean containsFarEnd(final Connection con) {
        final SnmpDevice dest = con.getDestDevice();
        // A fully managed destination device counts as internal even if its destination address is
        // not in the set.
        if (dest != null && dest.isFullyManaged()) {
            return true;
        }
        return contains(con.getDestAddress());
    }

    int size() {
        return addresses.size();
    }
}
