/*
 * Indexes the first hop redundancy groups that devices reported by the subnets each group sits on.
 * It answers which devices run a group on which segment and which addresses are gateways. build
 * walks every device once, placing each group under the subnets found from its interface's
 * addresses and its virtual addresses, and records gateway addresses and active devices along the
 * way. A group for which no subnet is found contributes nothing. The query methods read the
 * resulting maps and sets directly and hand back the stored collections themselves.
 */
package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.snmp.FhrpGroup;
import com.lanvovel.updater.agent.snmp.IfEntry;
import com.lanvovel.updater.agent.snmp.SnmpDevice;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * First hop redundancy groups polled from each device, and the subnets they front.
 */
final class FhrpGateways {

    /**
     * Shared instance returned when no device reported a group list.
     */
    static final FhrpGateways EMPTY = new FhrpGateways(Collections.emptyNavigableMap(), Collections.emptyNavigableSet(), Collections.emptyNavigableSet(), Collections.emptyNavigableSet(), 0);

    /**
     * Device id to subnet key to the ids of the groups that device runs there; only devices with
     * at least one placed group appear.
     */
    private final NavigableMap<Long, NavigableMap<String, NavigableSet<Integer>>> byDevice;
    private final NavigableSet<String> subnets;
    /**
     * A comparator is required here because byte arrays have no natural order and compare by
     * reference under equals, so membership is decided by the comparator.
     */
    private final NavigableSet<byte[]> gatewayAddresses;
    private final NavigableSet<Long> active;
    /**
     * Number of devices whose group list was non-null, including empty lists.
     */
    private final int polled;

    private FhrpGateways(NavigableMap<Long, NavigableMap<String, NavigableSet<Integer>>> byDevice, NavigableSet<String> subnets, NavigableSet<byte[]> gatewayAddresses, NavigableSet<Long> active,
            int polled) {
        this.byDevice = byDevice;
        this.subnets = subnets;
        this.gatewayAddresses = gatewayAddresses;
        this.active = active;
        this.polled = polled;
    }

    static FhrpGateways build(List<SnmpDevice> devices) {
        final NavigableMap<Long, NavigableMap<String, NavigableSet<Integer>>> byDevice = new TreeMap<>();
        final NavigableSet<String> subnets = new TreeSet<>();
        final NavigableSet<byte[]> gatewayAddresses = new TreeSet<>(InetAddressUtils::compareAddresses);
        final NavigableSet<Long> active = new TreeSet<>();
        int polled = 0;
        for (SnmpDevice dev : devices) {
            if (dev.getFhrpGroups() == null) {
                continue;
            }
            // Counted before its groups are checked, so a device whose groups all lack subnets
            // still counts as polled.
            polled++;
            for (FhrpGroup group : dev.getFhrpGroups()) {
                final NavigableSet<String> groupSubnets = subnetsOf(dev, group);
                // Skipping here also drops the group's virtual and active addresses and its active
                // state.
                if (groupSubnets.isEmpty()) {
                    continue;
                }
                subnets.addAll(groupSubnets);
                final NavigableMap<String, NavigableSet<Integer>> perSubnet = byDevice.computeIfAbsent(dev.getId(), id -> new TreeMap<>());
                for (String subnet : groupSubnets) {
                    perSubnet.computeIfAbsent(subnet, s -> new TreeSet<>()).add(group.groupId());
                }
                group.virtualAddresses().forEach(a -> gatewayAddresses.add(a.getAddress()));
                // The active router's own address joins the gateways only when the group marks it
                // trusted.
                if (group.hasTrustedActive()) {
                    gatewayAddresses.add(group.activeAddress().getAddress());
                }
                if (group.isActive()) {
                    active.add(dev.getId());
                }
            }
        }
        // byDevice can only fill after some device was polled, so this returns EMPTY exactly when
        // no device reported a group list.
        if (byDevice.isEmpty() && polled == 0) {
            return EMPTY;
        }
        return new FhrpGateways(byDevice, subnets, gatewayAddresses, active, polled);
    }

    /**
     * The subnets of the group's interface addresses, plus those containing its virtual addresses.
     */
    private static NavigableSet<String> subnetsOf(SnmpDevice dev, FhrpGroup group) {
        final NavigableSet<String> found = new TreeSet<>();
        if (dev.getIfEntries() != null) {
            // Looks up the interface the group is configured on; each of its addresses contributes
            // the subnets Subnets finds containing it on this device.
            final IfEntry entry = dev.getIfEntries().get(group.ifIndex());
            if (entry != null && entry.getNetworks() != null) {
                entry.getNetworks().forEach(n -> found.addAll(Subnets.subnetsContaining(dev, n.getIpAddress())));
            }
        }
        for (InetAddress virtual : group.virtualAddresses()) {
            found.addAll(Subnets.subnetsContaining(dev, virtual));
        }
        return found;
    }

    /** Whether the device runs a group on any known subnet. */
    boolean isFhrpBoundary(SnmpDevice dev) {
        return byDevice.containsKey(dev.getId());
    }

    /** Whether any device in the scope runs a group on the subnet. */
    boolean runsFhrpWithin(String subnetKey, NavigableSet<Long> scope) {
        // Walks every participating device, so the cost grows with the number of participants, not
        // with the size of scope.
        for (Map.Entry<Long, NavigableMap<String, NavigableSet<Integer>>> e : byDevice.entrySet()) {
            if (e.getValue().containsKey(subnetKey) && scope.contains(e.getKey())) {
                return true;
            }
        }
        return false;
    }

    /** The subnets in which FHRP was seen. */
    NavigableSet<String> fhrpSubnets() {
        return subnets;
    }

    /** Whether the device itself runs a group on the segment. */
    boolean runsFhrpOn(SnmpDevice dev, String subnetKey) {
        return !groupIdsOn(dev, subnetKey).isEmpty();
    }

    /** The groups the device runs on the segment. */
    NavigableSet<Integer> groupIdsOn(SnmpDevice dev, String subnetKey) {
        // Returns the stored set itself, or an immutable empty set when the device or subnet has
        // no groups.
        final NavigableMap<String, NavigableSet<Integer>> perSubnet = byDevice.get(dev.getId());
        if (perSubnet == null) {
            return Collections.emptyNavigableSet();
        }
        final NavigableSet<Integer> ids = perSubnet.get(subnetKey);
        return ids != null ? ids : Collections.emptyNavigableSet();
    }

    /**
     * Every virtual address of the groups, and each trusted active-router address.
     */
    NavigableSet<byte[]> gatewayAddresses() {
        return gatewayAddresses;
    }

    boolean isGatewayAddress(InetAddress address) {
        // A null address is never a gateway; otherwise the raw bytes are matched through the set's
        // comparator.
        return address != null && gatewayAddresses.contains(address.getAddress());
    }

    /** Whether the device is active for any of its groups on a known subnet. */
    boolean isActiveGateway(SnmpDevice dev) {
        return active.contains(dev.getId());
    }

    /** Devices running a group on a known subnet. */
    NavigableSet<Long> participants() {
        // A live view of byDevice's keys, not a snapshot.
        return byDevice.navigableKeySet();
    }

    int polled() {
        return polled;
    }

    /**
     * Can be true while polled is non-zero, when no reported group found a subnet.
     */
    boolean isEmpty() {
        return byDevice.isEmpty();
    }
}
