/*
 * Chooses which interface of a destination device faces a given source interface, using the IP
 * networks configured on both sides. findConnectedInterface narrows the destination candidates and
 * returns at once when one remains. It also narrows the source networks to the destination's
 * address family, without link-local. It then builds an instance whose find tries four subnet
 * rules in fixed order and returns the first hit, or null. destAddress, the first destination
 * network's address, is the reference address for every rule.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.net.InetAddress;
import java.util.List;
import java.util.function.BiPredicate;

import org.apache.commons.collections4.CollectionUtils;

public class DeviceInterfaceFinder {

    private final List<IpNetwork> srcNetworks;
    private final List<IpNetwork> destNetworks;
    private final byte[] destAddress;

    public static IfEntry findConnectedInterface(IfEntry srcIf, List<IpNetwork> destNetworks) {
        if (destNetworks.isEmpty()) {
            return null;
        }
        // first find only up interfaces
        if (destNetworks.size() > 1) {
            // If no candidate is up, the full list is kept rather than returning nothing.
            List<IpNetwork> onlyUp = destNetworks.stream().filter(n -> n.getIfEntry().isUp()).toList();
            if (!onlyUp.isEmpty()) {
                destNetworks = onlyUp;
            }
        }
        if (destNetworks.size() == 1) {
            return destNetworks.get(0).getIfEntry();
        }
        // With several candidates left, choosing needs source networks to compare against.
        if (srcIf == null || CollectionUtils.isEmpty(srcIf.getNetworks())) {
            return null;
        }
        InetAddress destAddr = destNetworks.get(0).getIpAddress();
        if (destAddr.isLinkLocalAddress()) {
            // not support network matching for link local addresses
            return null;
        }
        // Comparing address classes keeps IPv4 and IPv6 networks apart before any subnet test.
        List<IpNetwork> srcNetworks = srcIf.getNetworks().stream()
                .filter(net -> net.getIpAddress().getClass() == destAddr.getClass()
                        && !net.getIpAddress().isLinkLocalAddress())
                .toList();
        if (srcNetworks.isEmpty()) {
            return null;
        }
        return new DeviceInterfaceFinder(srcNetworks, destNetworks).find();
    }

    private DeviceInterfaceFinder(List<IpNetwork> srcNetworks, List<IpNetwork> destNetworks) {
        this.srcNetworks = srcNetworks;
        this.destNetworks = destNetworks;
        this.destAddress = destNetworks.get(0).getIpAddress().getAddress();
    }

    public IfEntry find() {
        // Strongest rule: a source subnet containing destAddress plus a destination network with
        // the same prefix length, e.g. both /24.
        IfEntry res = findBySrcPrefix((src, dest) -> src.getPrefixLength() == dest.getPrefixLength());
        if (res != null)
            return res;
        res = findByMaxPrefix();
        if (res != null)
            return res;
        // Falls back to a destination network without a valid prefix when a source subnet still
        // contains destAddress.
        res = findBySrcPrefix((src, dest) -> !dest.isValid()); // try match by source prefix
        if (res != null)
            return res;
        res = findByDestPrefix();
        if (res != null)
            return res;
        return null;
    }

    private IfEntry findBySrcPrefix(BiPredicate<IpNetwork, IpNetwork> p) {
        for (IpNetwork srcNet : srcNetworks) {
            if (!srcNet.sameSubnet(destAddress)) {
                continue;
            }
            for (IpNetwork destNet : destNetworks) {
                if (p.test(srcNet, destNet)) {
                    return destNet.getIfEntry();
                }
            }
        }
        return null;
    }

    private IfEntry findByMaxPrefix() {
        for (IpNetwork srcNet : srcNetworks) {
            if (!srcNet.isValid()) {
                continue;
            }
            for (IpNetwork destNet : destNetworks) {
                if (!destNet.isValid()) {
                    continue;
                }
                // The longer prefix is the stricter test: a source /24 and a destination /30 are
                // compared over 30 bits.
                int prefixLen = Math.max(srcNet.getPrefixLength(), destNet.getPrefixLength());
                if (InetAddressUtils.sameSubnet(srcNet.getIpAddress().getAddress(), destAddress, prefixLen)) {
                    return destNet.getIfEntry();
                }
            }
        }
        return null;
    }

    /**
     * Reverse case: source networks without a valid prefix are looked up inside a destination
     * subnet instead.
     */
    private IfEntry findByDestPrefix() {
        for (IpNetwork srcNet : srcNetworks) {
            if (srcNet.isValid()) {
                continue;
            }
            for (IpNetwork destNet : destNetworks) {
                if (destNet.sameSubnet(srcNet.getIpAddress().getAddress())) {
                    return destNet.getIfEntry();
                }
            }
        }
        return null;
    }


}
