/*
 * Infers physical links between SNMP-managed devices from bridge forwarding tables and LLDP/CDP
 * neighbor records, and stores them as bridge Connection objects in each device's neighbor set.
 * The constructor indexes fully managed devices by id, interface MAC, interface IP and base bridge
 * address. It turns each device's raw records into per-port FwdTableEntry objects with candidate
 * Destination devices, then builds a reverse index keyed by destination interface. find() first
 * records entries that have exactly one candidate device. It then runs several shuffled passes,
 * each building a fresh Network, and applies the pass that resolved the most entries with the best
 * score.
 */
package com.lanvovel.updater.agent.snmp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is designed to find all network bridge connections
 * based on the bridging tables and lldp neighbors data read from network devices using SNMP protocol.
 * Each bridging table consists of the destination MAC's, which could be reachable through this network device.
 * This list of MAC addresses could be aggregated by the interface index
 * and can contain duplicate MAC addresses (but from different interfaces).
 * <p>
 * If we can find the matched bridging tables from two devices, then we have a bridging connection.
 * In order to find all connections, for each network device need to find all possible bridge connections
 * and each of them to select based on an algorithm.
 * <p>
 * The simplest case is when on the one network device bridging table has an only one entry with a unique MAC,
 * and we can find another network device with the same MAC address.
 * Otherwise we have to find the connection between devices based on matched MAC tables reached from each other.
 */
public final class ConnectionsFinder {

    private static final Log log = LogFactory.getLog(ConnectionsFinder.class);
    /**
     * Limit of the confidence score. If the actual value reaches this, we could stop trying to find a better option.
     */
    private static final double MAX_CONFIDENCE_SCORE = 2.0d;
    /**
     * One Device per SNMP id; later SnmpDevice objects with the same id are attached to it as
     * originInstances instead of getting their own Device.
     */
    private final Map<Long, Device> devices = new HashMap<>();

    /**
     * Result of the current pass; reset() replaces it at the start of every pass.
     */
    private Network network;
    /**
     * Best pass so far, null until the first pass ends; only its connections are written to the
     * devices.
     */
    private Network bestNetwork;

    /**
     * Tries to find all bridging connections on network devices through matching bridging mac tables
     *
     * @param devicesForProcessing - raw devices data read through SNMP protocol
     */
    public static void findConnections(List<SnmpDevice> devicesForProcessing) {
        // The check runs over all given devices, including ones the constructor later drops as not
        // fully managed.
        boolean found = false;
        for (SnmpDevice dev : devicesForProcessing) {
            if (CollectionUtils.isNotEmpty(dev.getBridgeFwdAddresses())) {
                found = true;
                break;
            }
        }
        if (found) {
            new ConnectionsFinder(devicesForProcessing).find();
        } else {
            log.debug("There are no devices with bridge forwarding table");
        }
    }

    private ConnectionsFinder(List<SnmpDevice> devicesForProcessing) {
        // Map device mac addresses to a list of the interface entries to find destination device for bridging records
        Map<Long, List<IfEntry>> macMap = new HashMap<>();
        // Map device base bridge addresses to the devices having them
        Map<Long, Map<Long, Device>> bridgeAddrDevMap = new HashMap<>();
        // Map device ip addresses to the interface entries to find destination device for lldp neighbors
        Map<InetAddress, List<IfEntry>> ipMap = new HashMap<>();

        // The first instance seen for an id becomes the Device origin, so the sort decides which
        // duplicate's tables are used.
        devicesForProcessing.stream()
                .filter(SnmpDevice::isFullyManaged)
                .sorted(SnmpHelper::compareById)
                .forEach(snmpDev -> {

                    // Skip the same device if it's already put
                    Device d = devices.get(snmpDev.getId());
                    // A repeated id is only remembered for receiving connections; its bridge
                    // address, interfaces and tables are not indexed.
                    if (d != null) {
                        d.originInstances.add(snmpDev);
                        return;
                    }

                    // Adding the device to the list of network devices
                    Device dev = new Device(snmpDev);
                    devices.put(snmpDev.getId(), dev);

                    // Map the base bridge address to all devices having it
                    if (snmpDev.getBaseBridgeAddress() != 0) {
                        // The first device for an address is stored in an immutable Map.of, which
                        // is copied into a HashMap when a second device arrives; from the third
                        // on, that HashMap is mutated in place. Example: devices A, B and C
                        // sharing address X give Map.of(A), then HashMap{A,B}, then the same
                        // HashMap{A,B,C}.
                        bridgeAddrDevMap.compute(snmpDev.getBaseBridgeAddress(), (mac, devMap) -> {
                            if (devMap == null) {
                                return Map.of(dev.getId(), dev);
                            }
                            if (devMap.size() == 1) {
                                devMap = new HashMap<>(devMap); // we need to set new map to the bridgeAddrDevMap
                            }
                            devMap.put(dev.getId(), dev);
                            return devMap;
                        });
                    }

                    // Such a device stays in devices and bridgeAddrDevMap but contributes no MAC
                    // or IP mappings.
                    if (snmpDev.getIfEntries() == null) {
                        return;
                    }
                    snmpDev.getIfEntries().forEach((idx, e) -> {
                        // A MAC of 0 is not indexed, so interfaces without a MAC are never matched
                        // as destinations.
                        if (e.getMac() != 0L) {
                            macMap.compute(e.getMac(), (mac, entries1) -> addEntry(entries1, e));
                        }
                        if (e.getNetworks() != null) {
                            // Every address of the interface maps to it, so an address present on
                            // several interfaces yields a list of candidates.
                            e.getNetworks().forEach(n -> ipMap.compute(n.getIpAddress(), (ip, entries1) -> addEntry(entries1, e)));
                        }
                    });
                });
        if (macMap.isEmpty()) {
            log.warn("MAC to interface mapping is empty");
        }
        if (ipMap.isEmpty()) {
            log.warn("IP to interface mapping is empty");
        }
        if (bridgeAddrDevMap.isEmpty()) {
            log.info("Bridge address to snmp device mapping is empty");
        }
        // Filter up and physical interfaces
        filterPhysicalInterfaces(macMap);
        filterPhysicalInterfaces(ipMap);

        // Build fwd tables
        for (Device src : devices.values()) {

            // Adding neighbors by lldp
            if (src.origin.getNeighbors() != null && !ipMap.isEmpty()) {
                // LLDP and CDP neighbors become lldp-flagged entries keyed by the source ifIndex;
                // other discovery types are ignored.
                for (Connection con : src.origin.getNeighbors()) {
                    if (con.getType() != DiscoveryType.LLDP && con.getType() != DiscoveryType.CDP) {
                        continue;
                    }
                    // An existing entry for the port is reused, so several neighbors on one port
                    // merge their destination interfaces into one entry.
                    FwdTableEntry fwd = src.fwdTable.get(con.getSrcIfIndex());
                    if (fwd == null) {
                        // A neighbor on a port missing from the device's interface table is
                        // dropped.
                        IfEntry e = src.origin.getIfEntries() != null ? src.origin.getIfEntries().get(con.getSrcIfIndex()) : null;
                        if (e == null) {
                            continue;
                        }
                        fwd = new FwdTableEntry(con.getSrcIfIndex(), e, true);
                        src.fwdTable.put(fwd.ifIndex, fwd);
                    }
                    // Find destination device interface entries by the destination address from lldp neighbors
                    List<IfEntry> entries = ipMap.get(con.getDestAddress());
                    if (entries != null) {
                        for (IfEntry e : entries) {
                            if (fwd.dstIfEntries == null) {
                                fwd.dstIfEntries = new HashSet<>();
                            }
                            fwd.dstIfEntries.add(e);
                        }
                    }
                }
            }
            // Adding bridge forwarding table
            if (src.origin.getBridgeFwdAddresses() != null) {
                // This loop runs after the neighbor loop, so on a port that already has an LLDP
                // entry addFwd finds that entry, adds no destination and only records the MAC in
                // macAddresses.
                for (IfMacAddress fwd : src.origin.getBridgeFwdAddresses()) {
                    if (fwd.getDestStpPort() != null) {
                        // A destination MAC equal to some device's base bridge address is resolved
                        // through that device's STP port numbering instead of the MAC index.
                        Map<Long, Device> destinations = bridgeAddrDevMap.get(fwd.getDestMac());
                        if (destinations != null) {
                            // Find destination devices by a unique destination mac-address
                            destinations.forEach((id, dst) -> {
                                if (dst.origin.getIfEntries() != null && dst != src) {
                                    // The destination's STP version is preferred, falling back to
                                    // the source's when it is UNKNOWN; that version's port mask is
                                    // applied to the STP port before lookup.
                                    StpVersion stpVer = dst.origin.getStpVersion() != StpVersion.UNKNOWN ? dst.origin.getStpVersion() : src.origin.getStpVersion();
                                    int destPort = fwd.getDestStpPort() & stpVer.getPortMask();

                                    // The masked port is mapped to an ifIndex via portIfIndexMap;
                                    // with no mapping the port number itself is used. Example:
                                    // port 5 with map {5=10105} reads ifEntries.get(10105), and
                                    // without the map reads ifEntries.get(5).
                                    Integer dstIfIdx = dst.origin.getPortIfIndexMap() != null ? dst.origin.getPortIfIndexMap().get(destPort) : null;
                                    IfEntry dstIfEntry = dst.origin.getIfEntries().get(dstIfIdx != null ? dstIfIdx : destPort);
                                    // Interfaces without a MAC are skipped because Destination
                                    // objects are keyed by the forwarded MAC.
                                    if (dstIfEntry != null && dstIfEntry.getMac() != 0L) {
                                        src.addFwd(fwd.getIfIndex(), dstIfEntry, dst);
                                    }
                                }
                            });
                            // The MAC index fallback is not tried for this record, even if no
                            // destination interface was found above.
                            continue;
                        }
                    }
                    // Otherwise every interface carrying the destination MAC, after filtering, on
                    // a device other than the source becomes a candidate.
                    List<IfEntry> dstEntries = macMap.get(fwd.getDestMac());
                    if (dstEntries != null) {
                        for (IfEntry dstIfEntry : dstEntries) {
                            Device dst = devices.get(dstIfEntry.getDeviceId());
                            if (dst != null && dst != src) {
                                src.addFwd(fwd.getIfIndex(), dstIfEntry, dst);
                            }
                        }
                    }
                }
            }
        }
        // The reverse indexes are built only after every device's forwarding table is complete.
        devices.forEach((id, dev) -> dev.buildFwdTablesByDstIf());
    }

    /**
     * For keys with several interfaces, keeps only the best class present: up and physical, else
     * physical, else up. If no entry is up or physical, the list is left unchanged. Example: [down
     * physical, up virtual] sets phys and up but not upAndPhys, so only the physical one is kept.
     * The loop stops at the first up physical entry because that class wins regardless of the
     * rest.
     */
    private static void filterPhysicalInterfaces(Map<?, List<IfEntry>> map) {
        map.entrySet().forEach(e -> {
            List<IfEntry> entries = e.getValue();
            if (entries.size() > 1) {
                boolean up = false;
                boolean phys = false;
                boolean upAndPhys = false;

                for (IfEntry ifEntry : entries) {
                    if (!ifEntry.isUp()) {
                        if (ifEntry.isPhysical()) {
                            phys = true;
                        }
                    } else {
                        up = true;
                        if (ifEntry.isPhysical()) {
                            phys = true;
                            upAndPhys = true;
                            break;
                        }
                    }
                }
                Predicate<IfEntry> p = null;
                if (upAndPhys) {
                    p = v -> v.isPhysical() && v.isUp();
                } else if (phys) {
                    p = IfEntry::isPhysical;
                } else if (up) {
                    p = IfEntry::isUp;
                }
                if (p != null) {
                    // Set a new value to the Map
                    e.setValue(entries.stream().filter(p).toList());
                }
            }
        });
    }

    /**
     * Adds an interface entry to the list
     */
    private static List<IfEntry> addEntry(List<IfEntry> entries, IfEntry e) {
        // Serves as the remapping function of Map.compute: it creates the list on the first
        // insertion and returns the same list afterwards, so compute keeps it.
        if (entries == null) {
            entries = new ArrayList<>(4);
        }
        entries.add(e);
        return entries;
    }

    /**
     * Only bridge entries with more than one destination are cleared. LLDP entries and
     * single-destination entries resolved by findDirectConnections keep their dstIfEntries across
     * passes.
     */
    private void reset() {
        network = new Network();
        devices.values().forEach(Device::reset);
    }

    /**
     * Returns the number of possible destination combinations of the bridge entries
     */
    private long getConnectionsVariety() {
        // Multiplies the destination counts of multi-destination bridge entries. Example: entries
        // with 2 and 3 destinations give 6, while single-destination and LLDP entries leave the
        // product unchanged. The division check returns before a multiplication could overflow.
        long var = 1;
        for (Device dev : devices.values()) {
            for (FwdTableEntry fwd : dev.fwdTable.values()) {
                if (fwd.isBridge() && fwd.destinations.size() > 1) {
                    if (var > Long.MAX_VALUE / fwd.destinations.size()) {
                        return Long.MAX_VALUE;
                    }
                    var *= fwd.destinations.size();
                }
                // A product that would overflow, or is zero or below, is reported as Long.MAX_VALUE,
                // which then yields the 20-pass cap.
                if (var <= 0) {
                    return Long.MAX_VALUE;
                }
            }
        }
        return var;
    }

    private void find() {
        long variety = getConnectionsVariety();
        // A variety of up to 4 gives that many passes; above that, floor(ln variety) + 4 passes,
        // capped at 20. Example: variety 6 gives 1 + 4 = 5 passes, and 1000 gives 6 + 4 = 10.
        // Because variety is at least 1, at least one pass always runs.
        int n = variety <= 4 ? (int) variety : Math.min(20, ((int) Math.log(variety)) + 4);

        if (log.isDebugEnabled()) {
            log.debug("Start var=" + variety + " iters=" + n + " devCnt=" + devices.size());
        }

        // A copy is made so it can be shuffled each pass without touching the devices map.
        List<Device> devicesList = new ArrayList<>(devices.values());
        for (Device dev : devicesList) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("%x: ip=%s fwdTblSize=%d fwdIfs=%d", dev.getId(), dev.origin.getAddress().getHostAddress(), dev.fwdTable.size(), dev.fwdTableByIf.size()));
            }
            // Direct connections are found once, before the passes; the dstIfEntries they set
            // survive every reset().
            findDirectConnections(dev);
        }

        for (int i = 0; i < n; i++) {
            reset();
            // Entries resolved earlier in a pass block later matches through isConnectionFound and
            // addConnection's early return, so each shuffled order can produce a different
            // Network.
            Collections.shuffle(devicesList);
            for (Device dev : devicesList) {
                findIndirectConnections(dev);
            }
            if (log.isTraceEnabled()) {
                log.trace("Step " + i + ": " + network);
            }
            // Ranking: more resolved entries wins, then a higher summed score, then fewer
            // connections. A full tie keeps the earlier pass, and scores are compared with exact
            // double equality.
            if (bestNetwork != null) {
                if (network.fwdTablesCount > bestNetwork.fwdTablesCount) {
                    bestNetwork = network;
                } else if (network.fwdTablesCount == bestNetwork.fwdTablesCount) {
                    if (network.confidenceScore > bestNetwork.confidenceScore) {
                        bestNetwork = network;
                    } else if (network.confidenceScore == bestNetwork.confidenceScore) {
                        if (network.connectionsCount < bestNetwork.connectionsCount) {
                            bestNetwork = network;
                        }
                    }
                }
            } else {
                bestNetwork = network;
            }
        }
        if (bestNetwork != null) {
            // Only the chosen pass is written here; single-destination connections were already
            // added to the neighbor sets in findDirectConnections.
            bestNetwork.applyConnections();
            log.info("Finish var=" + variety + " iters=" + n + " " + bestNetwork);
        } else {
            log.warn("Bridge connections have not been found");
        }
    }

    /**
     * For each unresolved entry with exactly one candidate device, every narrowed interface of
     * that device becomes a bridge Connection. It is added to the source device's neighbors and to
     * each duplicate instance. LLDP entries never qualify because they either hold dstIfEntries
     * already or have no destinations.
     */
    private void findDirectConnections(Device srcDev) {
        for (FwdTableEntry srcFwd : srcDev.fwdTable.values()) {
            if (srcFwd.skipConnectionDetection() || srcFwd.size() != 1) {
                continue;
            }

            // The only destination device of this entry
            Destination dstDev = srcFwd.destinations.values().iterator().next();
            // The first call narrows the candidate interfaces permanently; see
            // Destination.getIfEntries.
            Set<IfEntry> dstIfEntries = dstDev.getIfEntries();
            for (IfEntry dstIf : dstIfEntries) {
                Connection con = buildConnection(srcFwd, dstDev.device, dstIf);
                if (con == null) {
                    continue;
                }
                if (srcDev.origin.getNeighbors() == null) {
                    srcDev.origin.setNeighbors(new HashSet<>());
                }
                srcDev.origin.getNeighbors().add(con);
                for (SnmpDevice d : srcDev.originInstances) {
                    if (d.getNeighbors() == null) {
                        d.setNeighbors(new HashSet<>());
                    }
                    d.getNeighbors().add(con);
                }
            }
            // dstIfEntries is set even when no Connection could be built, so the entry stays
            // resolved in every later pass.
            srcFwd.dstIfEntries = dstIfEntries;
        }
    }

    private void findIndirectConnections(Device srcDev) {
        for (FwdTableEntry srcFwd : srcDev.fwdTable.values()) {
            // Entries whose port is missing from the device's interface table are skipped, because
            // matching looks up the source interface in the destination device's reverse index.
            if (srcFwd.skipConnectionDetection() || srcFwd.ifEntry == null) {
                continue;
            }
            findFwdTableEntryConnection(srcDev, srcFwd);
        }
    }

    /**
     * Among all candidate devices, picks the destination entry that points back at srcFwd's
     * interface and has the strictly highest score. It then records the link in both directions in
     * the current Network. A score at MAX_CONFIDENCE_SCORE, within the 0.001 tolerance, stops the
     * search over the remaining entries and devices.
     */
    private void findFwdTableEntryConnection(Device srcDev, FwdTableEntry srcFwd) {
        double highestConfScore = -1.0d;
        Destination dstWithHighestConfScore = null;
        FwdTableEntry dstFwdWithHighestConfScore = null;
        for (Destination dst : srcFwd.destinations.values()) {
            // Find matched bridge tables
            FwdTableEntryList fwdTables = dst.device.findFwdTableEntries(srcFwd.ifEntry);
            if (fwdTables == null) {
                continue;
            }

            boolean found = false;
            for (FwdTableEntry dstFwd : fwdTables.entries) {
                // An LLDP entry or an entry with at most one destination is always scored. A
                // multi-destination bridge entry is scored only if it is unresolved in this pass
                // and shares no destination device with srcFwd.
                if (!dstFwd.isBridge() || dstFwd.size() <= 1 || !(dstFwd.isConnectionFound() || haveCommonDevices(srcFwd, dstFwd))) {
                    double confScore = getConnectionConfidence(srcDev, srcFwd, dst.device, dstFwd);
                    if (log.isTraceEnabled()) {
                        log.trace(String.format("%x: fwd srcIdx=%d dstDev=%x dstIdx=%d confScore=%.2f", srcDev.getId(), srcFwd.ifIndex, dst.device.getId(), dstFwd.ifIndex, confScore));
                    }
                    if (confScore > highestConfScore) {
                        dstWithHighestConfScore = dst;
                        dstFwdWithHighestConfScore = dstFwd;
                        highestConfScore = confScore;
                        //noinspection ConstantConditions
                        if (highestConfScore > MAX_CONFIDENCE_SCORE - 0.001d) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (found) {
                break;
            }
        }
        if (dstWithHighestConfScore != null) {
            // The destination side is the matched entry's own source interface when known,
            // otherwise the candidate's narrowed interfaces.
            Set<IfEntry> dstEntries = dstFwdWithHighestConfScore.ifEntry != null ? Set.of(dstFwdWithHighestConfScore.ifEntry) : dstWithHighestConfScore.getIfEntries();
            // Add src-to-dst connection
            network.addConnection(srcDev, srcFwd, dstWithHighestConfScore.device, dstEntries, highestConfScore);
            // The reverse link is skipped when the matched entry is already resolved, for example
            // by a direct connection, LLDP, or an earlier entry in this pass.
            if (dstFwdWithHighestConfScore.dstIfEntries == null) {
                // Add dst-to-src connection if it isn't set yet
                Set<IfEntry> srcEntries = srcFwd.ifEntry != null ? Set.of(srcFwd.ifEntry) : dstFwdWithHighestConfScore.destinations.get(srcDev.getId()).getIfEntries();
                network.addConnection(dstWithHighestConfScore.device, dstFwdWithHighestConfScore, srcDev, srcEntries, highestConfScore);
            }
            //noinspection ConstantConditions
            assert (highestConfScore >= 0.0d && highestConfScore < MAX_CONFIDENCE_SCORE + 0.001d) : "Invalid confScore: " + highestConfScore;
        } else if (log.isTraceEnabled()) {
            log.trace(String.format("Connection not found srcDev=%x srcIdx=%d srcFwdSize=%d", srcDev.getId(), srcFwd.ifIndex, srcFwd.size()));
        }
    }

    private Connection buildConnection(FwdTableEntry srcFwd, Device destDev, IfEntry destIf) {
        // The destination interface address is chosen in the same family as the source interface's
        // IPv4 address, and IPv4 is used when that address is unknown. The device's own address is
        // the fallback, and callers skip the link when SnmpHelper rejects the result.
        InetAddress destAddr = destIf.getIpAddress(srcFwd.srcAddr != null ? srcFwd.srcAddr.getClass() : Inet4Address.class);
        if (destAddr == null) {
            destAddr = destDev.origin.getAddress();
        }
        if (!SnmpHelper.isUsableAddress(destAddr)) {
            return null;
        }
        Connection con = Connection.bridge(srcFwd.ifIndex, destAddr);
        con.setDestDevice(destDev.origin);
        con.setDestIfEntry(destIf);
        return con;
    }

    private static double getConnectionConfidence(Device src, FwdTableEntry fwdSrc, Device dst, FwdTableEntry fwdDst) {
        // A resolved destination entry scores +2 when its chosen interfaces include srcFwd's
        // interface and -2 otherwise. A contradicting entry therefore loses to any unresolved
        // match, whose score is never negative.
        if (fwdDst.dstIfEntries != null) {
            return fwdDst.dstIfEntries.contains(fwdSrc.ifEntry) ? MAX_CONFIDENCE_SCORE : -MAX_CONFIDENCE_SCORE;
        }
        // Otherwise the score is the sum of the two one-sided agreement values, each 1.0 when that
        // side has a single destination.
        return getFwdConfidence(fwdSrc, dst) + getFwdConfidence(fwdDst, src);
    }

    /**
     * Gives the share of fwdSrc's other destinations whose MAC dst also forwards to. Example:
     * destinations dst, B and C, with B's MAC in dst.macAddresses but not C's, give 1 / (3 - 1) =
     * 0.5.
     */
    private static double getFwdConfidence(FwdTableEntry fwdSrc, Device dst) {
        if (fwdSrc.size() == 1) {
            return 1.0d;
        }
        int cnt = 0;
        for (Destination dst2 : fwdSrc.destinations.values()) {
            if (dst2.device == dst) {
                continue;
            }
            if (dst.macAddresses.contains(dst2.mac)) {
                cnt++;
            }
        }
        return (double) cnt / (fwdSrc.size() - 1);
    }

    private static boolean haveCommonDevices(FwdTableEntry fwd1, FwdTableEntry fwd2) {
        // Iterates over the smaller destination map and probes the larger one.
        return fwd1.size() < fwd2.size() ? fwd1.hasCommon(fwd2) : fwd2.hasCommon(fwd1);
    }

    /**
     * Internal object containing SnmpDevice entry and its forwarding tables registry
     */
    private final class Device {
        final Long id;
        final SnmpDevice origin;
        /**
         * Duplicate SnmpDevice objects with this id; they receive the same connections as origin.
         */
        final List<SnmpDevice> originInstances = new ArrayList<>(4);
        /**
         * One entry per source ifIndex, whether it came from the bridge table or from LLDP/CDP.
         */
        final Map<Integer, FwdTableEntry> fwdTable = new HashMap<>();
        /**
         * Reverse index from a destination interface to this device's entries that lead to it,
         * filled once by buildFwdTablesByDstIf.
         */
        final Map<IfEntry, FwdTableEntryList> fwdTableByIf = new HashMap<>();
        /**
         * Every destination interface MAC this device forwards to, including ones on LLDP ports;
         * getFwdConfidence reads it.
         */
        final Set<Long> macAddresses = new HashSet<>();

        Device(SnmpDevice origin) {
            this.id = origin.getId();
            this.origin = origin;
        }

        Long getId() {
            return id;
        }

        void reset() {
            fwdTable.values().forEach(FwdTableEntry::reset);
        }

        void addFwd(Integer srcIfIdx, IfEntry dstIf, Device dstDev) {
            // The source IfEntry is null when the port is missing from the interface table; such
            // entries are never matched in findIndirectConnections.
            FwdTableEntry tbl = fwdTable.computeIfAbsent(srcIfIdx, idx -> {
                IfEntry e = origin.getIfEntries() != null ? origin.getIfEntries().get(srcIfIdx) : null;
                return new FwdTableEntry(idx, e, false);
            });
            if (tbl.isBridge()) {
                tbl.addDevice(dstDev, dstIf);
            }
            macAddresses.add(dstIf.getMac());
        }

        FwdTableEntryList findFwdTableEntries(IfEntry e) {
            return fwdTableByIf.get(e);
        }

        /**
         * LLDP entries are indexed by their neighbor interfaces, and bridge entries by every
         * candidate interface of every destination. An interface reached by several entries is
         * logged but keeps all of them, ordered by FwdTableEntryList.
         */
        void buildFwdTablesByDstIf() {
            Map<IfEntry, Collection<FwdTableEntry>> multiMap = new HashMap<>();
            fwdTable.forEach((idx, fwd) -> {
                if (CollectionUtils.isNotEmpty(fwd.dstIfEntries)) {
                    assert fwd.destinations.isEmpty();
                    fwd.dstIfEntries.forEach(e -> multiMap.compute(e, (e2, col) -> addFwdToCollector(col, fwd)));
                } else {
                    fwd.destinations.values().forEach(dst -> dst.ifEntries.forEach(e -> multiMap.compute(e, (e2, v) -> addFwdToCollector(v, fwd))));
                }
            });
            multiMap.forEach((e, fwds) -> {
                if (fwds.size() != 1) {
                    log.warn(String.format("%x: ip=%s dst=%s has %d fwd table entries", id, origin.getAddress().getHostAddress(), e, fwds.size()));
                }
                fwdTableByIf.put(e, new FwdTableEntryList(fwds));
            });
        }

        Collection<FwdTableEntry> addFwdToCollector(Collection<FwdTableEntry> col, FwdTableEntry fwd) {
            if (col == null) {
                col = new HashSet<>();
            }
            col.add(fwd);
            return col;
        }

        /**
         * Identity is the SNMP id, which keys Network.connections.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            Device device = (Device) o;
            return id.equals(device.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * Internal forwarding table entry object
     */
    private final class FwdTableEntry {
        final Integer ifIndex;
        final IfEntry ifEntry;
        /**
         * IPv4 address of the source interface, used by buildConnection to choose the destination
         * address family.
         */
        final InetAddress srcAddr;
        final Map<Long, Destination> destinations;
        final boolean lldp;
        /**
         * Resolved destination interfaces, null while unresolved. It is set in the constructor
         * path for LLDP, in findDirectConnections for single-destination entries and in
         * Network.addConnection otherwise, and only the last kind is cleared by reset().
         */
        Set<IfEntry> dstIfEntries;

        FwdTableEntry(Integer ifIndex, IfEntry ifEntry, boolean lldp) {
            this.ifIndex = ifIndex;
            this.ifEntry = ifEntry;
            // The interface entry may be unknown for a bridge forwarding record
            this.srcAddr = ifEntry != null ? ifEntry.getIpAddress(Inet4Address.class) : null;
            this.destinations = new HashMap<>();
            this.lldp = lldp;
        }

        void reset() {
            if (isBridge() && destinations.size() > 1) {
                dstIfEntries = null;
            }
        }

        void addDevice(Device d, IfEntry e) {
            // One Destination per device id, keyed to the MAC of the first interface added;
            // addIfEntry asserts that later interfaces share it.
            Destination dst = destinations.computeIfAbsent(d.getId(), id -> new Destination(ifEntry, d, e.getMac()));
            dst.addIfEntry(e);
        }

        boolean isConnectionFound() {
            return isBridge() && dstIfEntries != null;
        }

        /**
         * Return true when we don't need to process this entry
         */
        boolean skipConnectionDetection() {
            // Covers resolved entries and LLDP entries that matched no interface.
            return dstIfEntries != null || destinations.isEmpty();
        }

        boolean isBridge() {
            return !lldp;
        }

        int size() {
            return destinations.size();
        }

        boolean hasCommon(FwdTableEntry fwd) {
            for (Long id : destinations.keySet()) {
                if (fwd.destinations.containsKey(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Internal mac address destination object
     */
    private final class Destination {
        final IfEntry srcIf;
        final Device device;
        final Long mac;
        final Set<IfEntry> ifEntries;
        /**
         * Narrowing happens once per Destination and is not undone between passes.
         */
        boolean ifEntriesChecked;

        Destination(IfEntry srcIf, Device dstDev, long mac) {
            this.ifEntries = new HashSet<>();
            this.srcIf = srcIf;
            this.device = dstDev;
            this.mac = mac;
        }

        void addIfEntry(IfEntry e) {
            assert e.getMac() == mac;
            ifEntries.add(e);
        }

        /**
         * When several interfaces carry the forwarded MAC, keeps only those that the destination
         * device's own entries, found through srcIf, use as source ports. Example: {p1, p2} with a
         * back-pointing entry on p2 becomes {p2}; with no such entry the set is unchanged. The set
         * is changed in place after the reverse index was built, so that index keeps its original
         * keys.
         */
        Set<IfEntry> getIfEntries() {
            if (ifEntriesChecked) {
                return ifEntries;
            }
            if (ifEntries.size() > 1 && srcIf != null) {
                Set<IfEntry> dstIfEntries = ifEntries;
                FwdTableEntryList fwdTbls = device.findFwdTableEntries(srcIf);
                if (fwdTbls != null) {
                    for (FwdTableEntry fwd : fwdTbls.entries) {
                        if (fwd.ifEntry != null && ifEntries.contains(fwd.ifEntry)) {
                            if (dstIfEntries == ifEntries) {
                                dstIfEntries = new HashSet<>();
                            }
                            dstIfEntries.add(fwd.ifEntry);
                        }
                    }
                }
                if (ifEntries != dstIfEntries) {
                    ifEntries.clear();
                    ifEntries.addAll(dstIfEntries);
                }
            }
            ifEntriesChecked = true;
            return ifEntries;
        }
    }

    /**
     * Entries reaching the same interface are ordered bridge-first, then by fewer destinations,
     * then by hash code. Because only a strictly higher score replaces the current pick, this
     * order decides ties.
     */
    private final class FwdTableEntryList {
        final List<FwdTableEntry> entries;

        FwdTableEntryList(Collection<FwdTableEntry> set) {
            entries = new ArrayList<>(set);
            entries.sort((fwd1, fwd2) -> {
                // Place lldp entries after fwd-table records
                int cmp = Boolean.compare(fwd1.lldp, fwd2.lldp);
                if (cmp != 0) {
                    return cmp;
                } else if (fwd1.isBridge()) {
                    // Order by the number of destinations
                    cmp = Integer.compare(fwd1.destinations.size(), fwd2.destinations.size());
                    if (cmp != 0) {
                        return cmp;
                    }
                }
                return Integer.compare(fwd1.hashCode(), fwd2.hashCode());
            });
        }
    }

    private final class Network {
        /**
         * Distinct connections added in this pass.
         */
        int connectionsCount;
        /**
         * Entries resolved in this pass; this is the first ranking criterion in find().
         */
        int fwdTablesCount;
        /**
         * Sum of the scores of resolved entries; toString reports it as an average.
         */
        double confidenceScore;
        Map<Device, Set<Connection>> connections = new HashMap<>();

        void addConnection(Device srcDev, FwdTableEntry srcFwd, Device dstDev, Set<IfEntry> dstIfEntries, double confScore) {
            // Returns without counting when the entry is already resolved or no interface is
            // given. Interfaces whose Connection is null are skipped, but the entry still counts
            // as resolved.
            if (srcFwd.dstIfEntries != null || dstIfEntries.isEmpty()) {
                return;
            }
            for (IfEntry dstIf : dstIfEntries) {
                Connection con = buildConnection(srcFwd, dstDev, dstIf);
                if (con == null) {
                    continue;
                }
                Set<Connection> neighbors = connections.computeIfAbsent(srcDev, k -> new HashSet<>());
                if (neighbors.add(con)) {
                    connectionsCount++;
                }
            }
            // Marking the entry resolved makes later entries in the same pass treat it as taken.
            srcFwd.dstIfEntries = dstIfEntries;
            fwdTablesCount++;
            confidenceScore += confScore;
        }

        /**
         * Each device's pass connections are added to its origin and to every duplicate instance.
         */
        void applyConnections() {
            connections.forEach((dev, cons) -> {
                apply(dev.origin, cons);
                dev.originInstances.forEach(d -> apply(d, cons));
            });
        }

        void apply(SnmpDevice d, Set<Connection> cons) {
            Collection<Connection> neighbors = d.getNeighbors();
            if (neighbors == null) {
                d.setNeighbors(cons);
            } else {
                neighbors.addAll(cons);
            }
        }

        @Override
        public String toString() {
            // The score is shown as the average per resolved entry, or as the raw sum when nothing
            // was resolved.
            return String.format("fwdTblCnt=%d consCnt=%d score=%.2f", fwdTablesCount, connectionsCount, fwdTablesCount > 0 ? confidenceScore / fwdTablesCount : confidenceScore);
        }
    }
}
