package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.Capability;
import com.lanvovel.updater.agent.snmp.IfEntry;
import com.lanvovel.updater.agent.snmp.IpNetwork;
import com.lanvovel.updater.agent.snmp.LocalSubnet;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.Subnet;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Which subnets a device terminates, and helpers to match addresses and other
 * devices against them. Only host-bearing subnets count; point-to-point links
 * and host routes are set aside (see {@link #isHostBearing} and
 * {@link #isPointToPointOrHostRoute}).
 */
final class Subnets {

    /** Longest IPv4 prefix still counted as bearing hosts. */
    private static final int MAX_HOST_BEARING_PREFIX_V4 = 29;

    /** Longest IPv6 prefix still counted as bearing hosts. */
    private static final int MAX_HOST_BEARING_PREFIX_V6 = 126;

    private Subnets() {
    }

    static boolean isHostBearing(IpNetwork network) {
        return network != null && isHostBearing(network.getIpAddress(), network.getPrefixLength());
    }

    /**
     * Whether one of the device's own interface addresses, outside point-to-point
     * links and host routes, lies inside the local subnet. A device without an
     * interface table or without any interface address counts as attached.
     */
    private static boolean isAttachedTo(SnmpDevice dev, LocalSubnet local) {
        // Without an interface table there is nothing to contradict the local subnet.
        if (dev.getIfEntries() == null) {
            return true;
        }
        boolean anyAddress = false;
        for (IfEntry e : dev.getIfEntries().values()) {
            if (e.getNetworks() == null) {
                continue;
            }
            for (IpNetwork n : e.getNetworks()) {
                anyAddress = true;
                // A point-to-point or host-route address still sets anyAddress. A device with only
                // such addresses is therefore not attached.
                if (!isPointToPointOrHostRoute(n) && local.containsAddressOf(n)) {
                    return true;
                }
            }
        }
        // No interface address to contradict the claim.
        return !anyAddress;
    }

    /**
     * A known prefix too long to bear hosts: a point-to-point link or a host
     * route, such as a /30, /31 or /32 in IPv4.
     */
    static boolean isPointToPointOrHostRoute(IpNetwork network) {
        // A prefix of 0 or less is neither host-bearing nor point-to-point. A positive prefix with
        // a null address counts as point-to-point here.
        return network != null && network.getPrefixLength() > 0 && !isHostBearing(network);
    }

    /**
     * A known, positive prefix no longer than the limit for the address family.
     */
    static boolean isHostBearing(InetAddress address, int prefixLength) {
        if (address == null || prefixLength <= 0) {
            return false;
        }
        boolean v4 = address instanceof Inet4Address;
        return prefixLength <= (v4 ? MAX_HOST_BEARING_PREFIX_V4 : MAX_HOST_BEARING_PREFIX_V6);
    }

    /**
     * Keys of the subnets the device terminates (see {@link #terminatedSubnets}).
     */
    static NavigableSet<String> terminated(SnmpDevice dev) {
        return terminatedSubnets(dev).navigableKeySet();
    }

    /**
     * The subnets the device terminates, keyed by subnet key: host-bearing
     * interface networks first, then host-bearing local subnets the device is
     * attached to. The first entry for a key keeps it. The unmodifiable result
     * is cached on the device and returned from there on later calls.
     */
    static NavigableMap<String, Subnet> terminatedSubnets(SnmpDevice dev) {
        NavigableMap<String, Subnet> cached = dev.getTerminatedSubnets();
        // Once a map is cached on the device it is returned as is, so later interface or local
        // subnet changes are not seen here.
        if (cached != null) {
            return cached;
        }
        NavigableMap<String, Subnet> subnets = new TreeMap<>();
        if (dev.getIfEntries() != null) {
            for (IfEntry e : dev.getIfEntries().values()) {
                if (e.getNetworks() == null) {
                    continue;
                }
                for (IpNetwork n : e.getNetworks()) {
                    if (isHostBearing(n)) {
                        // Interface networks go in first, so they win over a local subnet with the
                        // same key.
                        subnets.putIfAbsent(n.getSubnetKey(), n);
                    }
                }
            }
        }
        if (dev.getLocalSubnets() != null) {
            for (LocalSubnet n : dev.getLocalSubnets()) {
                if (isHostBearing(n.network(), n.prefixLength()) && isAttachedTo(dev, n)) {
                    subnets.putIfAbsent(n.subnetKey(), n);
                }
            }
        }
        NavigableMap<String, Subnet> result = Collections.unmodifiableNavigableMap(subnets);
        dev.setTerminatedSubnets(result);
        return result;
    }

    /**
     * The keys of the device's terminated subnets the address lands inside;
     * empty for a null address.
     */
    static NavigableSet<String> subnetsContaining(SnmpDevice dev, InetAddress address) {
        NavigableSet<String> matches = new TreeSet<>();
        if (address == null) {
            return matches;
        }
        byte[] bytes = address.getAddress();
        for (Map.Entry<String, Subnet> subnet : terminatedSubnets(dev).entrySet()) {
            if (subnet.getValue().containsBytes(bytes)) {
                matches.add(subnet.getKey());
            }
        }
        return matches;
    }

    /**
     * Does the address land inside any of the subnets? Byte matching - prefix
     * equality is never required.
     */
    static boolean anyContains(Collection<Subnet> subnets, InetAddress address) {
        if (address == null) {
            return false;
        }
        byte[] bytes = address.getAddress();
        for (Subnet subnet : subnets) {
            if (subnet.containsBytes(bytes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does any subnet the device terminates contain the address?
     */
    static boolean terminatesSubnetContaining(SnmpDevice dev, InetAddress address) {
        if (address == null) {
            return false;
        }
        byte[] bytes = address.getAddress();
        for (Subnet subnet : terminatedSubnets(dev).values()) {
            if (subnet.containsBytes(bytes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the device terminate the subnet with this key, and does that subnet
     * contain the address?
     */
    static boolean subnetContains(SnmpDevice dev, String subnetKey, InetAddress address) {
        if (address == null) {
            return false;
        }
        Subnet subnet = terminatedSubnets(dev).get(subnetKey);
        return subnet != null && subnet.contains(address);
    }

    static int distinctCount(SnmpDevice dev) {
        return terminated(dev).size();
    }

    /**
     * The subnet keys both devices terminate.
     */
    static NavigableSet<String> sharedSubnets(SnmpDevice a, SnmpDevice b) {
        // The copy is needed because the key set of the cached map is unmodifiable.
        NavigableSet<String> shared = new TreeSet<>(terminated(a));
        shared.retainAll(terminated(b));
        return shared;
    }

    static boolean shareSubnet(SnmpDevice a, SnmpDevice b) {
        return !sharedSubnets(a, b).isEmpty();
    }

    static boolean forwards(SnmpDevice dev) {
        return Capability.ROUTER.checkKnown(dev.getCapabilities());
    }
}
