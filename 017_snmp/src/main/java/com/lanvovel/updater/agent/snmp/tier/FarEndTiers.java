/*
 * Assigns a tier to each far end of the fabric's neighbor connections and tallies how every far
 * end was settled. build first merges link-local neighbor entries into shared far ends with a
 * union-find over discovery ids and MACs. It then pools each connection's evidence under its
 * FarEndKey and resolves each pool once into a tier or a count. tierOf rebuilds the same key from
 * a device and connection and looks it up, so it can only answer for far ends that build saw. The
 * count getters and toString read the Counts filled during that single resolve pass.
 */
package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.snmp.Connection;
import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.SnmpHelper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Fabric-wide tier of each neighbor by the address it is reached at, so every device that reaches the same far end gets the same answer. Evidence comes from every connection the fabric saw: a far
 * end a router routes to without it being offered by neighbor discovery is still counted as undiscovered.
 */
final class FarEndTiers {

    /**
     * Holds only far ends that resolved to a tier; excluded, in-inventory, bridge-only and
     * evidence-less far ends are absent, so tierOf returns null for them.
     */
    private final NavigableMap<FarEndKey, DeviceTier> tiers;
    /**
     * Kept after build so tierOf can rebuild the same link-local key that build used for a
     * connection.
     */
    private final Map<LinkKey, String> canonical;
    private final Counts counts;

    private FarEndTiers(NavigableMap<FarEndKey, DeviceTier> tiers, Map<LinkKey, String> canonical, Counts counts) {
        this.tiers = tiers;
        this.canonical = canonical;
        this.counts = counts;
    }

    static FarEndTiers build(List<SnmpDevice> devices, Inventory inventory) {
        final Map<LinkKey, String> canonical = canonicalQualifiers(devices);
        final NavigableMap<FarEndKey, Evidence> byDestination = new TreeMap<>(FarEndKey.ORDER);
        for (SnmpDevice dev : devices) {
            if (dev.getNeighbors() == null) {
                continue;
            }
            final List<Connection> connections = new ArrayList<>(dev.getNeighbors());
            connections.sort(SnmpHelper::compareConnections);
            for (Connection con : connections) {
                final InetAddress destination = con.getDestAddress();
                if (destination == null) {
                    continue;
                }
                // Every connection to the same far end, from any device, adds to one shared
                // Evidence, so the resolved tier reflects the whole fabric rather than the device
                // asking.
                byDestination.computeIfAbsent(FarEndKey.of(dev, con, canonical), k -> new Evidence())
                        .add(dev, con, inventory);
            }
        }
        final NavigableMap<FarEndKey, DeviceTier> tiers = new TreeMap<>(FarEndKey.ORDER);
        final Counts counts = new Counts();
        // Each far end is resolved exactly once, in ORDER (address, then qualifier), so it lands
        // in at most one count.
        for (Map.Entry<FarEndKey, Evidence> entry : byDestination.entrySet()) {
            final DeviceTier tier = entry.getValue().resolve(entry.getKey().address(), counts);
            if (tier != null) {
                tiers.put(entry.getKey(), tier);
            }
        }
        return new FarEndTiers(tiers, canonical, counts);
    }

    /**
     * Names each link-local neighbor entry by the lowest label among the entries for the same address that are joined by a shared discovery id or MAC, so those entries become one far end whatever
     * link each was heard on.
     */
    private static Map<LinkKey, String> canonicalQualifiers(List<SnmpDevice> devices) {
        // One union-find forest per link-local address, so entries for different addresses are
        // never merged even when they share an id or MAC.
        final Map<InetAddress, Map<String, String>> parents = new HashMap<>();
        final Map<LinkKey, String> linkLabels = new LinkedHashMap<>();
        for (SnmpDevice dev : devices) {
            if (dev.getNeighbors() == null) {
                continue;
            }
            for (Connection con : dev.getNeighbors()) {
                final InetAddress destination = con.getDestAddress();
                if (destination == null || !destination.isLinkLocalAddress()) {
                    continue;
                }
                // id: and mac: nodes only ever enter a forest by being joined to such a link
                // label, so every set contains at least one.
                final String link = "dev:" + dev.getId() + ":" + con.getSrcIfIndex();
                linkLabels.put(new LinkKey(dev.getId(), con.getSrcIfIndex(), destination), link);
                final Map<String, String> parent = parents.computeIfAbsent(destination, k -> new HashMap<>());
                find(parent, link);
                if (con.getDestId() != null) {
                    union(parent, link, "id:" + con.getDestId());
                }
                if (con.getDestMacAddress() != null) {
                    union(parent, link, "mac:" + con.getDestMacAddress());
                }
            }
        }
        final Map<InetAddress, Map<String, String>> lowest = new HashMap<>();
        parents.forEach((address, parent) -> {
            final Map<String, String> byRoot = new HashMap<>();
            for (String node : parent.keySet()) {
                // Keeps the lexicographically lowest node of each set; since every set holds a
                // dev: label and dev: sorts before id: and mac:, the winner is always a dev:
                // label. Example: devices 5 (ifIndex 3) and 7 (ifIndex 2) both hear fe80::1 with
                // the same MAC, so both entries become dev:5:3. The comparison is on strings, so
                // dev:10:1 would beat dev:5:3.
                byRoot.merge(find(parent, node), node, (a, b) -> a.compareTo(b) <= 0 ? a : b);
            }
            lowest.put(address, byRoot);
        });
        final Map<LinkKey, String> canonical = new HashMap<>();
        // Each recorded entry maps to the lowest label of the set it ended up in.
        linkLabels.forEach((link, label) -> canonical.put(link, lowest.get(link.address()).get(find(parents.get(link.address()), label))));
        return canonical;
    }

    /**
     * Registers an unseen node as its own root, otherwise follows parents to the root and repoints
     * node straight at it on the way back so later lookups are shorter.
     */
    private static String find(Map<String, String> parent, String node) {
        final String root = parent.putIfAbsent(node, node);
        if (root != null && !root.equals(node)) {
            final String top = find(parent, root);
            parent.put(node, top);
            return top;
        }
        return node;
    }

    /**
     * Hangs the root that sorts higher under the one that sorts lower; two nodes already in one
     * set leave the forest unchanged.
     */
    private static void union(Map<String, String> parent, String a, String b) {
        final String rootA = find(parent, a);
        final String rootB = find(parent, b);
        if (!rootA.equals(rootB)) {
            if (rootA.compareTo(rootB) <= 0) {
                parent.put(rootB, rootA);
            } else {
                parent.put(rootA, rootB);
            }
        }
    }

    /**
     * Identifies one link-local neighbor entry by device, heard-on interface and address.
     */
    private record LinkKey(long devId, int srcIfIndex, InetAddress address) {}

    /**
     * Returns null for a missing connection or destination and for any far end not stored in
     * tiers.
     */
    DeviceTier tierOf(SnmpDevice dev, Connection con) {
        final InetAddress destAddress = con != null ? con.getDestAddress() : null;
        return destAddress != null ? tiers.get(FarEndKey.of(dev, con, canonical)) : null;
    }

    /**
     * One far end is one address, except a link-local address is reachable only over the link it is heard on, so the link is part of such a far end's identity and not of a routable one's. The link
     * is named by its canonical qualifier when one exists, else by the device and heard-on interface.
     */
    private record FarEndKey(byte[] address, String qualifier) {

        /**
         * Map lookups depend on this ordering, since the record's generated equals compares the
         * byte array by reference. nullsFirst keeps naturalOrder from being handed the null
         * qualifier that routable far ends carry.
         */
        private static final java.util.Comparator<FarEndKey> ORDER = java.util.Comparator.comparing(FarEndKey::address, InetAddressUtils::compareAddresses)
                .thenComparing(FarEndKey::qualifier, java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));

        private static FarEndKey of(SnmpDevice dev, Connection con, Map<LinkKey, String> canonical) {
            final byte[] address = con.getDestAddress().getAddress();
            if (!con.getDestAddress().isLinkLocalAddress()) {
                // A routable address ignores the link, so every device reaching it shares one key.
                return new FarEndKey(address, null);
            }
            final String named = canonical.get(new LinkKey(dev.getId(), con.getSrcIfIndex(), con.getDestAddress()));
            // Falls back to this device's own link label when canonicalQualifiers did not record
            // this entry.
            return new FarEndKey(address, named != null ? named : "dev:" + dev.getId() + ":" + con.getSrcIfIndex());
        }
    }

    private static final class Evidence {
        private boolean inInventory;
        private boolean discoveryProtocol;
        private boolean routing;
        private boolean routingExternal;
        private boolean bridge;

        /**
         * Flags only ever switch on, so no later connection can undo earlier evidence. An
         * inventory match skips the type flags, as resolve checks inventory before any of them.
         */
        void add(SnmpDevice dev, Connection con, Inventory inventory) {
            if (inventory.containsFarEnd(con)) {
                inInventory = true;
                return;
            }
            switch (con.getType()) {
                case LLDP, CDP, OSPF -> discoveryProtocol = true;
                case BGP, IP_FORWARDING -> {
                    routing = true;
                    // One connection that Perimeter counts as external is enough to mark the whole
                    // far end external.
                    routingExternal |= Perimeter.isExternal(dev, con);
                }
                case BRIDGE -> bridge = true;
                default -> {
                }
            }
        }

        /**
         * Applies evidence in fixed precedence: excluded address class, inventory, discovery
         * protocols, routing, then bridging. Example: a far end heard over LLDP by one switch and
         * routed by another device on a connection Perimeter counts as external resolves to
         * UNDISCOVERED, because discovery wins over routing.
         */
        DeviceTier resolve(byte[] destination, Counts counts) {
            if (AddressClassifier.classify(destination) == AddressClass.EXCLUDED) {
                counts.excluded++;
                return null;
            }
            if (inInventory) {
                counts.inInventory++;
                return null;
            }
            if (discoveryProtocol) {
                counts.undiscovered++;
                return DeviceTier.UNDISCOVERED;
            }
            if (routing) {
                if (routingExternal) {
                    counts.external++;
                    return DeviceTier.EXTERNAL;
                }
                counts.undiscovered++;
                return DeviceTier.UNDISCOVERED;
            }
            // Evidence of none of these types falls through to null without touching any count.
            if (bridge) {
                counts.bridgeOnly++;
            }
            // Bridge-only evidence is counted, not classified.
            return null;
        }
    }

    /** How the far ends of the fabric fall out. */
    private static final class Counts {
        private int external;
        private int undiscovered;
        private int inInventory;
        private int excluded;
        private int bridgeOnly;
    }

    int external() {
        return counts.external;
    }

    int undiscovered() {
        return counts.undiscovered;
    }

    int inInventory() {
        return counts.inInventory;
    }

    int excluded() {
        return counts.excluded;
    }

    int bridgeOnly() {
        return counts.bridgeOnly;
    }

    /**
     * True when no far end got a tier, even when the counts are non-zero.
     */
    boolean isEmpty() {
        return tiers.isEmpty();
    }

    @Override
    public String toString() {
        return "external=" + counts.external + " undiscovered=" + counts.undiscovered + " in inventory=" + counts.inInventory + " excluded=" + counts.excluded + " bridge-only=" + counts.bridgeOnly;
    }
}
