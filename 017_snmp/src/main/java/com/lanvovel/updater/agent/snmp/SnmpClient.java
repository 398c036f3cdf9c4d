/*
 * Polls one SNMP agent for the data used to build a device's topology: interfaces and their
 * addresses, bridge-port mapping, forwarding databases, ARP/ND caches, routes, LLDP/CDP
 * neighbours, BGP and OSPFv3 peers, LAG ports, the interface stack, edge ports and VRRP groups.
 * Nearly every read goes through pollTable, which walks the requested columns and hands each
 * well-formed row to a lambda that fills a caller-supplied map, set or list. Results feed later
 * calls: getInterfaces yields idxMapping, getPortIfIndexMapping yields the bridge-port mapping and
 * pollArpTable yields the neighbour table. Instance state carries over between calls:
 * lastTableComplete, the ARP coverage sets and bridgeFwdByFdb.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * Credentials, target and the Snmp session are fixed at construction. The ARP coverage sets,
 * lastTableComplete and bridgeFwdByFdb change as poll methods run, so the order of calls on one
 * instance affects later results. setDevice must be called before pollBgpConnections,
 * pollOspfv3Connections, getInterfaces or getBridgeForwardingAddresses, because they use the
 * builder.
 */
public class SnmpClient {
    private static final Log log = LogFactory.getLog(SnmpClient.class);

    /**
     * Position within the lldpRemManAddrEntry index that holds the local port number; components 0
     * to 2 identify the remote entry, and the address subtype and length follow at 3 and 4.
     */
    private static final int LLDP_PORT_IDX = 1;
    /**
     * Values compared with the address subtype component of the LLDP management address index; any
     * other subtype leaves the row without a neighbour address.
     */
    private static final int LLDP_ADDR_IPV4 = 1;
    private static final int LLDP_ADDR_IPV6 = 2;
    /**
     * Address type codes accepted for cdpCacheAddressType and cdpCachePrimaryMgmtAddrType;
     * cdpAddress rejects every other type, so no address is read for it.
     */
    private static final int CISCO_NET_PROTO_IPV4 = 1;
    private static final int CISCO_NET_PROTO_IPV6 = 20;

    /**
     * InetAddressType codes used in many index and column pairs. The "z" variants carry a
     * four-byte zone index after the address. parseInetAddress returns it as zoneId, and other
     * code here uses it as an ifIndex when no interface column is available.
     */
    private static final int IP_ADDR_TYPE_IPV4 = 1;
    private static final int IP_ADDR_TYPE_IPV6 = 2;
    private static final int IP_ADDR_TYPE_IPV4Z = 3;
    private static final int IP_ADDR_TYPE_IPV6Z = 4;

    /**
     * Route type values shared by the inetCidrRoute, ipCidrRoute and ipv6Route type columns. Local
     * rows become LocalSubnet entries and remote rows become RemoteRoute entries and candidate
     * connections; rows of any other type are ignored.
     */
    private static final int ROUTE_TYPE_LOCAL = 3;
    private static final int ROUTE_TYPE_REMOTE = 4;

    /**
     * Prefix of every log line, so messages from concurrent scans of different agents can be told
     * apart.
     */
    private final String name;

    private final Snmp snmp;
    private final SnmpCredentials cred;
    private final Target<UdpAddress> target;
    /**
     * When true, dot1dStpVersion is added to the engine-ID GET and getBridgeForwardingAddresses
     * walks dot1dStpPortTable before the forwarding databases.
     */
    private final boolean stpPolling;
    /**
     * Counters for the outcome of each next-hop decision in addIpFwdConnection; every path that
     * reaches the interface checks updates exactly one counter.
     */
    private final NextHopStats nextHopStats;
    /**
     * May be null. getInterfaces uses it only when the ifEntry walk ended incomplete, to fill in a
     * physical MAC from an earlier scan.
     */
    private final PhysicalMacMemory macMemory;
    /**
     * Builder of the device being scanned. It stays null until setDevice is called, and several
     * methods dereference it without checking.
     */
    private SnmpDevice.Builder device;

    /**
     * Set by every pollTable call: whether the last walk completed without errors. Rows of an incomplete walk are
     * still processed, but anything derived from the table as a whole is unreliable.
     */
    private boolean lastTableComplete;

    /**
     * ifIndex to dot1q FDB id to learned MACs. It is null until the first
     * getBridgeForwardingAddresses call, which replaces it with a new map. Only the dot1q walk
     * adds to it, so it stays empty when the dot1d table is used instead.
     */
    private Map<Integer, Map<Integer, Set<Long>>> bridgeFwdByFdb;

    /**
     * Interfaces on which the ARP / ND tables resolved an address, per address family.
     */
    private final Set<Integer> arpV4Interfaces = new HashSet<>();
    private final Set<Integer> arpV6Interfaces = new HashSet<>();
    /**
     * Set only when a neighbour table stored an entry. While it is false, arpCovers reports no
     * coverage, so addIpFwdConnection keeps next hops that lack an ARP entry instead of dropping
     * them.
     */
    private boolean arpResolvedAny;

    /**
     * Only stores references; no SNMP traffic happens until a poll method is called.
     */
    public SnmpClient(String name, Snmp snmp, SnmpCredentials cred, Target<UdpAddress> target, boolean stpPolling,
        NextHopStats nextHopStats, PhysicalMacMemory macMemory) {
        this.macMemory = macMemory;
        this.name = name;
        this.snmp = snmp;
        this.cred = cred;
        this.target = target;
        this.stpPolling = stpPolling;
        this.nextHopStats = nextHopStats;
    }

    public String getName() {
        return name;
    }

    public void setDevice(SnmpDevice.Builder device) {
        this.device = device;
    }

    /**
     * Before getBridgeForwardingAddresses has run, this returns an immutable empty map; afterwards
     * it returns the field itself, which the next call replaces.
     */
    public Map<Integer, Map<Integer, Set<Long>>> getBridgeFwdByFdb() {
        return bridgeFwdByFdb != null ? bridgeFwdByFdb : Map.of();
    }

    /**
     * @return processed entries
     */
    private int pollTable(String entryName, BiConsumer<String, TableEvent> entryConsumer, int maxRepetitions,
        OID... columns) {
        if (log.isTraceEnabled()) {
            log.trace(name + " requesting " + entryName);
        }
        // A null result means the walk threw before producing rows. That case counts as
        // incomplete, with zero rows processed.
        List<TableEvent> events = pollTable(maxRepetitions, columns);
        int size = 0;
        // Only error events clear this flag. Rows with the wrong number of columns, or with no
        // index, are skipped without marking the walk incomplete.
        boolean complete = events != null;
        for (TableEvent event : CollectionUtils.emptyIfNull(events)) {
            if (event.isError()) {
                onEntryError(entryName, event.getErrorMessage());
                complete = false;
                continue;
            }
            // Rejecting rows whose column array does not match the requested columns lets every
            // consumer index columns[0] to columns[n-1] without bounds checks; individual columns
            // may still hold null varbinds.
            if (event.getColumns() == null || event.getColumns().length != columns.length) {
                onEntryError(entryName, "Invalid columns");
                continue;
            }
            if (event.getIndex() == null) {
                onEntryError(entryName, "Null index");
                continue;
            }
            // Consumer exceptions are caught per row and logged at debug level, and that row is
            // not counted, so one malformed row never aborts the rest of the walk.
            try {
                if (log.isTraceEnabled()) {
                    log.trace(name + " " + entryName + ": " + event);
                }
                entryConsumer.accept(entryName, event);
            } catch (Exception e) {
                onEntryError(entryName, e);
                continue;
            }
            // The count includes rows the consumer returned from early because of filtering.
            // Callers such as pollFhrpGroups and pollBgpConnections use count > 0 to mean "the
            // agent has this table", even when every row was filtered out.
            size++;
        }

        // Overwritten by every pollTable call, so it must be read right after the walk it
        // describes, as getInterfaces does after ifEntry.
        lastTableComplete = complete;

        if (!complete) {
            // The rows that arrived are kept, but anything derived from the table as a whole may miss rows.
            log.warn(name + " " + entryName + " walk did not complete, " + size + " rows retrieved;"
                + " anything derived from the whole table is unreliable");
        }

        if (log.isTraceEnabled()) {
            log.trace(name + " " + entryName + " number of processed entries: " + size);
        }
        return size;
    }

    /**
     * A new TableUtils is created per walk. setMaxNumRowsPerPDU bounds how many rows each request
     * asks for, and the null lower and upper bounds walk the whole of each column. On any
     * exception the caller gets null instead of a partial list.
     */
    private List<TableEvent> pollTable(int maxRepetitions, OID... columns) {
        try {
            TableUtils tblUtils = new TableUtils(snmp, new DefaultPDUFactory());
            tblUtils.setMaxNumRowsPerPDU(maxRepetitions);
            return tblUtils.getTable(target, columns, null, null);
        } catch (Exception e) {
            log.warn("Get table failed: " + e);
            return null;
        }
    }

    /**
     * Row-level problems are only logged at debug level; they never stop a walk or change its row
     * count beyond skipping that row.
     */
    private void onEntryError(String entryName, Object err) {
        if (log.isDebugEnabled()) {
            log.debug(name + " " + entryName + " error. " + err);
        }
    }

    /**
     * The PDU class follows the configured version: ScopedPDU for v3, PDUv1 for v1, and the plain
     * PDU for any other version. pduConfigurator receives the empty PDU and the caller's data and
     * returns the PDU to send. The response event is returned unchecked, so callers test both the
     * event and its response for null.
     */
    public <E> ResponseEvent<UdpAddress> snmpGet(BiFunction<PDU, E, PDU> pduConfigurator, E data)
            throws IOException {
        ResponseEvent<UdpAddress> response;
        if (cred.getVersion() == SnmpConstants.version3) {
            PDU request = pduConfigurator.apply(new ScopedPDU(), data);
            response = snmp.get(request, target);
        } else {
            PDU request;
            if (cred.getVersion() == SnmpConstants.version1) {
                request = pduConfigurator.apply(new PDUv1(), data);
            } else {
                request = pduConfigurator.apply(new PDU(), data);
            }
            response = snmp.get(request, target);
        }
        return response;
    }

    /**
     * Sends one GETNEXT for the given OIDs, using the PDU type of the configured SNMP version.
     */
    public ResponseEvent<UdpAddress> snmpGetNext(OID... starts) throws IOException {
        PDU request;
        if (cred.getVersion() == SnmpConstants.version3) {
            request = new ScopedPDU();
        } else if (cred.getVersion() == SnmpConstants.version1) {
            request = new PDUv1();
        } else {
            request = new PDU();
        }
        // Each start OID becomes one varbind with no value. The agent answers each with the next
        // OID in lexicographic order, which may belong to a later row or another column;
        // probeRoute checks every answer with matchesSeed for that reason.
        for (OID start : starts) {
            request.add(new VariableBinding(start));
        }
        return snmp.getNext(request, target);
    }

    /**
     * Appends optional scalars after the caller's varbinds: dot1dStpVersion only when stpPolling
     * is set, dot1qNumVlans only when Q-bridge polling is enabled, and the engine ID only for
     * versions other than v3.
     */
    public <P extends PDU> P configureGetPduWithEngineId(P pdu, List<VariableBinding> vbs) {
        pdu.addAll(vbs);
        if (stpPolling) {
            pdu.add(SnmpConst.dot1dStpVersionVar);
        }
        if (SnmpHelper.Q_BRIDGE_FDB_TABLE_POLLING_ENABLED) {
            pdu.add(SnmpConst.dot1qNumVlansVar);
        }
        if (cred.getVersion() != SnmpConstants.version3) {
            pdu.add(SnmpConst.engineIdVar);
        }
        return pdu;
    }

    /**
     * Adds the given varbinds unchanged; requestOID uses it so that a single-OID GET carries
     * nothing else.
     */
    public <P extends PDU> P configureGetPdu(P pdu, List<VariableBinding> vbs) {
        pdu.addAll(vbs);
        return pdu;
    }

    public void requestOID(OID oid, Consumer<PDU> setter) {
        requestOID(new VariableBinding(oid), setter);
    }

    /**
     * The setter runs only when a response PDU arrived. A timeout or IO error leaves it uncalled,
     * so callers find out that a value is missing by checking whatever the setter would have
     * assigned, as pollBgp4Peers and pollJuniperBgp4V2Peers do with their holder arrays.
     */
    public void requestOID(VariableBinding vb, Consumer<PDU> setter) {
        try {
            ResponseEvent<UdpAddress> response = snmpGet(this::configureGetPdu, List.of(vb));
            if (response == null || response.getResponse() == null) {
                return;
            }
            if (log.isTraceEnabled()) {
                log.trace(name + " " + response.getResponse());
            }
            setter.accept(response.getResponse());
        } catch (IOException e) {
            if (log.isTraceEnabled()) {
                log.trace(name + ". " + vb.getOid().toDottedString() + ". SnmpGet IO error: " + e);
            }
        } catch (Throwable e) {
            log.warn(name + ". " + vb.getOid().toDottedString() + ". SnmpGet failed: " + e,
                log.isTraceEnabled() ? e : null);
        }
    }

    /**
     * Bridge-port number -> ifIndex, required to associate dot1d/dot1q forwarding table entries to ifTable interfaces.
     */
    public Map<Integer, Integer> getPortIfIndexMapping() {
        // Each row's first index component is the bridge port number and its single column is the
        // ifIndex. Example: row index 5 with value 10105 gives {5=10105}. Rows with an empty index
        // or an unreadable ifIndex are left out, and callers then fall back to the bridge port
        // number.
        Map<Integer, Integer> mapping = new HashMap<>();
        pollTable("dot1dBasePortEntry", (name, event) -> {
            OID idx = event.getIndex();
            if (idx.size() == 0) {
                return;
            }
            Integer ifIndex = SnmpHelper.getInt32(event.getColumns()[0]);
            if (ifIndex != null) {
                mapping.put(idx.get(0), ifIndex);
            }
        }, SnmpHelper.DEFAULT_MAX_REPETITIONS, SnmpConst.dot1dBasePortIfIndex);

        if (log.isTraceEnabled()) {
            log.trace(name + " port mapping: " + mapping);
        }
        return mapping;
    }

    /**
     * Reads the active rows of ifStackTable, skipping rows whose higher or lower layer is 0.
     *
     * @return lower-layer interfaces mapped to the higher-layer interfaces stacked on them
     */
    public Map<Integer, Set<Integer>> pollIfStackTable() {
        // The index is (higher layer, lower layer), and status 1 is active. Example: an active row
        // with index 1001.7 gives {7=[1001]}. LinkedHashSet keeps the higher layers in walk order,
        // and repeated rows add nothing.
        Map<Integer, Set<Integer>> stack = new HashMap<>();
        pollTable(
            "ifStackEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                if (idx.size() != 2) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                if (SnmpHelper.getInt32OrZero(event.getColumns()[0]) != 1) {
                    return; // skip row if not active status
                }
                int higher = idx.get(0);
                int lower = idx.get(1);
                // Zero stands for "no layer above" or "no layer below" in ifStackTable, so such
                // rows carry no stacking relation.
                if (higher == 0 || lower == 0) {
                    return;
                }
                stack.computeIfAbsent(lower, k -> new LinkedHashSet<>()).add(higher);
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.ifStackStatus);
        if (log.isTraceEnabled()) {
            log.trace(name + " interface stack: " + stack);
        }
        return stack;
    }

    /**
     * Keyed by the single index component of dot3adAggPortEntry. Only ports attached to an
     * aggregator, meaning aggId is not zero, are returned.
     */
    public Map<Integer, LagPort> pollLagPorts() {
        Map<Integer, LagPort> ports = new HashMap<>();
        pollTable(
            "dot3adAggPortEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                if (idx.size() != 1) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                int aggId = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                if (aggId == 0) {
                    return; // This port is not part of any LAG
                }
                // The partner system ID is read as a MAC value through getValidMac.
                long partnerId = SnmpHelper.getValidMac(event.getColumns()[1]);
                byte[] state = SnmpHelper.getBytes(event.getColumns()[2]);
                // Only the first octet of the partner state is kept, as an unsigned 0 to 255
                // value, so a byte of 0xBD becomes 189 rather than -67. The value is -1 when the
                // column is missing or empty.
                int operState = state != null && state.length > 0
                    ? state[0] & 0xFF
                    : -1;
                ports.put(idx.get(0), new LagPort(aggId, partnerId, operState));
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.dot3adAggPortAttachedAggID,
            SnmpConst.dot3adAggPortPartnerOperSystemID,
            SnmpConst.dot3adAggPortPartnerOperState);

        if (log.isTraceEnabled()) {
            log.trace(name + " LAG ports: " + ports);
        }
        return ports;
    }

    /**
     * Tries VRRPv3, then the unified VRRP-MIB, then the legacy VRRP-MIB. The first group table
     * with at least one counted row wins, and only that MIB's associated-address table is walked,
     * to fill in the virtual addresses. When no group table has rows, the result is empty and no
     * address table is walked.
     */
    public List<FhrpGroup> pollFhrpGroups() {
        Map<FhrpKey, FhrpRow> rows = new HashMap<>();
        final String source;
        if (pollVrrpv3Groups(rows) > 0) {
            source = "VRRPV3-MIB";
            pollVrrpv3Virtual(rows);
        } else if (pollVrrpUnifiedGroups(rows) > 0) {
            source = "VRRP-MIB unified";
            pollVrrpUnifiedVirtual(rows);
        } else if (pollVrrpLegacyGroups(rows) > 0) {
            source = "VRRP-MIB deprecated";
            pollVrrpLegacyVirtual(rows);
        } else {
            return List.of();
        }
        // The rows come from a HashMap, so they are sorted by ifIndex and then group ID to give
        // the same order on every scan. Example: (3,10), (1,20), (1,5) becomes (1,5), (1,20),
        // (3,10).
        List<FhrpKey> keys = new ArrayList<>(rows.keySet());
        keys.sort(Comparator.comparingInt(FhrpKey::ifIndex).thenComparingInt(FhrpKey::groupId));
        List<FhrpGroup> groups = new ArrayList<>(keys.size());
        for (FhrpKey key : keys) {
            FhrpRow row = rows.get(key);
            groups.add(new FhrpGroup(key.ifIndex(), key.groupId(), row.state, row.virtual, row.active));
        }
        if (log.isTraceEnabled()) {
            log.trace(name + " FHRP groups from " + source + ": " + groups);
        }
        return groups;
    }

    /**
     * State, master address and virtual addresses collected for one group on one interface.
     */
    private static final class FhrpRow {
        private FhrpState state = FhrpState.UNKNOWN;
        private InetAddress active;
        private final List<InetAddress> virtual = new ArrayList<>();
    }

    /**
     * Index is (ifIndex, VRID, address type), and the master-address column is decoded with the
     * type taken from the index. Returns the pollTable row count, which pollFhrpGroups uses to
     * choose the MIB.
     */
    private int pollVrrpv3Groups(Map<FhrpKey, FhrpRow> rows) {
        return pollTable(
            "vrrpv3OperationsEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                if (idx.size() != 3) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                FhrpRow row = row(rows, idx.get(0), idx.get(1));
                row.state = FhrpState.fromVrrp(SnmpHelper.getInt32(event.getColumns()[1]));
                // The address type of the master address column is the last index component.
                row.active = toInetAddress(parseInetAddress(event.getColumns()[0], idx.get(2)));
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.vrrpv3OperationsMasterIpAddr,
            SnmpConst.vrrpv3OperationsStatus);
    }

    /**
     * This table orders its index the other way round: address type, VRID, ifIndex. That is why
     * the FhrpKey is built from components 2 and 1, and why the state and master-address columns
     * are requested in the opposite order to the VRRPv3 walk.
     */
    private int pollVrrpUnifiedGroups(Map<FhrpKey, FhrpRow> rows) {
        return pollTable(
            "vrrpOperationsEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                if (idx.size() != 3) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                FhrpRow row = row(rows, idx.get(2), idx.get(1));
                row.state = FhrpState.fromVrrp(SnmpHelper.getInt32(event.getColumns()[0]));
                row.active = toInetAddress(parseInetAddress(event.getColumns()[1], idx.get(0)));
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.vrrpOperationsState,
            SnmpConst.vrrpOperationsMasterIpAddr);
    }

    /**
     * Index is (ifIndex, VRID). The master address column holds raw bytes with no type, and
     * toInetAddress accepts them only when they form a 4- or 16-byte address.
     */
    private int pollVrrpLegacyGroups(Map<FhrpKey, FhrpRow> rows) {
        return pollTable(
            "vrrpOperEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                if (idx.size() != 2) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                FhrpRow row = row(rows, idx.get(0), idx.get(1));
                row.state = FhrpState.fromVrrp(SnmpHelper.getInt32(event.getColumns()[0]));
                row.active = toInetAddress(SnmpHelper.getBytes(event.getColumns()[1]));
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.vrrpOperState,
            SnmpConst.vrrpOperMasterIpAddr);
    }

    /**
     * Index is ifIndex, VRID, address type, then a length-prefixed address starting at position 3.
     * Rows whose row status is not active are skipped, and addVirtual ignores addresses of groups
     * the operations walk did not create.
     */
    private void pollVrrpv3Virtual(Map<FhrpKey, FhrpRow> rows) {
        pollTable(
            "vrrpv3AssociatedIpAddrEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                if (idx.size() < 4) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                if (notInService(entryName, event, idx)) {
                    return;
                }
                addVirtual(rows, idx.get(0), idx.get(1), toInetAddress(parseInetAddress(idx, idx.get(2), 3)));
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.vrrpv3AssociatedIpAddrRowStatus);
    }

    /**
     * Same layout as the unified groups table: type at 0, VRID at 1, ifIndex at 2, and the
     * length-prefixed address from position 3.
     */
    private void pollVrrpUnifiedVirtual(Map<FhrpKey, FhrpRow> rows) {
        pollTable(
            "vrrpAssociatedIpAddrEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                if (idx.size() < 4) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                if (notInService(entryName, event, idx)) {
                    return;
                }
                addVirtual(rows, idx.get(2), idx.get(1), toInetAddress(parseInetAddress(idx, idx.get(0), 3)));
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.vrrpAssociatedIpAddrRowStatus);
    }

    private void pollVrrpLegacyVirtual(Map<FhrpKey, FhrpRow> rows) {
        pollTable(
            "vrrpAssoIpAddrEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                if (idx.size() != 6) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                if (notInService(entryName, event, idx)) {
                    return;
                }
                addVirtual(rows, idx.get(0), idx.get(1), toInetAddress(SnmpHelper.oidToByteArray(idx, 2, 4)));
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.vrrpAssoIpAddrRowStatus);
    }

    /**
     * Whether the row status column is anything but active(1); such rows are skipped.
     */
    private boolean notInService(String entryName, TableEvent event, OID idx) {
        if (SnmpHelper.getInt32OrZero(event.getColumns()[0]) == 1) {
            return false;
        }
        if (log.isDebugEnabled()) {
            log.debug(name + " " + entryName + ": row not in service, skipping " + idx);
        }
        return true;
    }

    /**
     * Creates the row on first reference, so the group walks fill in state and master address on a
     * single shared object per (ifIndex, group).
     */
    private static FhrpRow row(Map<FhrpKey, FhrpRow> rows, int ifIndex, int groupId) {
        return rows.computeIfAbsent(new FhrpKey(ifIndex, groupId), k -> new FhrpRow());
    }

    /**
     * Virtual addresses are added only to groups already present in the map, and only when parsed
     * and not already listed, so duplicate rows never repeat an address.
     */
    private static void addVirtual(Map<FhrpKey, FhrpRow> rows, int ifIndex, int groupId, InetAddress address) {
        FhrpRow row = rows.get(new FhrpKey(ifIndex, groupId));
        if (row != null && address != null && !row.virtual.contains(address)) {
            row.virtual.add(address);
        }
    }

    /**
     * The zone index is dropped; only the address bytes become an InetAddress.
     */
    private InetAddress toInetAddress(ZonedInetAddress zoned) {
        return zoned != null ? toInetAddress(zoned.addr()) : null;
    }

    /**
     * InetAddress.getByAddress accepts only 4- or 16-byte arrays. Any other length throws
     * UnknownHostException, which is logged and turned into null, so callers see null for both
     * missing and malformed addresses.
     */
    private InetAddress toInetAddress(byte[] addr) {
        if (addr == null) {
            return null;
        }
        try {
            return InetAddress.getByAddress(addr);
        } catch (UnknownHostException e) {
            if (log.isDebugEnabled()) {
                log.debug(name + " invalid address of " + addr.length + " bytes");
            }
            return null;
        }
    }

    /**
     * The cisco flag selects the table: the Cisco STP extension fast-start table or the standard
     * dot1dStpExtPortTable. In both, rows are keyed by edgePortKey, so the map holds ifIndex
     * values where the bridge-port mapping knows them and bridge port numbers where it does not.
     */
    public Map<Integer, EdgePortState> pollEdgePorts(Map<Integer, Integer> portIfIndexMapping, boolean cisco) {
        Map<Integer, EdgePortState> states = new HashMap<>();
        if (cisco) {
            // BPDU filtering overrides the PortFast mode.
            pollTable(
                "stpxFastStartPortEntry",
                (entryName, event) -> {
                    Integer port = edgePortKey(entryName, event, portIfIndexMapping);
                    if (port == null) {
                        return;
                    }
                    // A BPDU filter value of 1 records BPDU_FILTERED and skips the fast-start
                    // mode, so filtering takes priority over every PortFast setting.
                    if (SnmpHelper.getInt32OrZero(event.getColumns()[1]) == 1) {
                        states.put(port, EdgePortState.BPDU_FILTERED);
                        return;
                    }
                    states.put(port, toEdgeState(SnmpHelper.getInt32OrZero(event.getColumns()[0])));
                },
                SnmpHelper.DEFAULT_MAX_REPETITIONS,
                SnmpConst.stpxFastStartPortMode,
                SnmpConst.stpxFastStartPortBpduFilterMode);
        } else {
            pollTable(
                "dot1dStpExtPortEntry",
                (entryName, event) -> {
                    Integer port = edgePortKey(entryName, event, portIfIndexMapping);
                    if (port == null) {
                        return;
                    }
                    int operEdge = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                    if (operEdge == 1) { // True
                        states.put(port, EdgePortState.EDGE);
                    } else if (operEdge == 2) { // False
                        states.put(port, EdgePortState.NOT_EDGE);
                    }
                    // 0 = unknown: absent from the result
                },
                SnmpHelper.DEFAULT_MAX_REPETITIONS,
                SnmpConst.dot1dStpPortOperEdgePort);
        }
        if (log.isDebugEnabled()) {
            log.debug(name + " edge ports (cisco=" + cisco + "): " + states);
        }
        return states;
    }

    /**
     * Expects a one-component index, the bridge port number. Example: port 7 with mapping
     * {7=10107} yields 10107; with no entry for 7 it yields 7. Returns null only for a malformed
     * index.
     */
    private Integer edgePortKey(String entryName, TableEvent event, Map<Integer, Integer> portIfIndexMapping) {
        OID idx = event.getIndex();
        if (idx.size() != 1) {
            onEntryError(entryName, "Invalid index: " + idx);
            return null;
        }
        int bridgePort = idx.get(0);
        Integer ifIndex = portIfIndexMapping.get(bridgePort);
        // fall back to the bridge port number when the mapping has no ifIndex for this port
        return ifIndex != null ? ifIndex : bridgePort;
    }

    /**
     * Fast-start modes 1 and 3 mean EDGE, 2 and 5 mean NOT_EDGE, and every other value, including
     * a missing column read as zero, means UNKNOWN.
     */
    private static EdgePortState toEdgeState(int fastStartMode) {
        return switch (fastStartMode) {
            case 1, 3 -> EdgePortState.EDGE;
            case 2, 5 -> EdgePortState.NOT_EDGE;
            default -> EdgePortState.UNKNOWN;
        };
    }

    /**
     * Runs two walks. lldpRemTable gives device data keyed by the full remote index (time mark,
     * local port, remote index). The management address table's index starts with the same three
     * components, which is how the two are joined through subOID(0, 3). When the first walk finds
     * nothing, the result is an empty set and the second walk is not made.
     */
    public Set<Connection> getLldpNeighbors(Map<Integer, Integer> portIfIndexMapping,
                                            BiConsumer<SnmpScanner.NeighborDevice, InetAddress> neighborConsumer) {
        Map<OID, SnmpScanner.NeighborDevice> neighborDevices = new HashMap<>(); // device data indexed by neighbor entry
        pollTable(
            "lldpRemEntry",
            (name, event) -> {
                OID idx = event.getIndex();
                String remChassisId = SnmpHelper.getHexString(event.getColumns()[0]);
                String remSysName = SnmpHelper.getValue(event.getColumns()[1]);
                String remSysDescr = SnmpHelper.getValue(event.getColumns()[2]);
                int remCapabilities = SnmpHelper.getCapabilities(event.getColumns()[3]);

                // A row with no name, no description, no capabilities (-1) and no chassis ID
                // stores null. The entry still counts as a known remote, so its management address
                // is recorded, but neighborConsumer is not called for it.
                if (!StringUtils.isNotEmpty(remSysName) && !StringUtils.isNotEmpty(remSysDescr) &&
                    remCapabilities == -1 && remChassisId == null) {
                    neighborDevices.put(idx, null);
                } else {
                    neighborDevices.put(idx, new SnmpScanner.NeighborDevice(remSysName, remSysDescr, null,
                        remCapabilities, remChassisId, null, null));
                }
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS_DP,
            SnmpConst.lldpRemChassisId,
            SnmpConst.lldpRemSysName,
            SnmpConst.lldpRemSysDesc,
            SnmpConst.lldpRemSysCapEnabled);

        Set<Connection> neighbors = new LinkedHashSet<>();
        if (neighborDevices.isEmpty()) {
            return neighbors;
        }
        if (log.isTraceEnabled()) {
            log.trace(name + " requesting lldpRemManAddrEntry");
        }
        // Uses the raw overload, so these rows skip pollTable's column and index checks and do not
        // change lastTableComplete; the checks below handle errors and null indexes.
        List<TableEvent> events = pollTable(
            SnmpHelper.DEFAULT_MAX_REPETITIONS_DP,
            SnmpConst.lldpRemManAddrIfSubtype);
        for (TableEvent event : CollectionUtils.emptyIfNull(events)) {
            if (event.isError()) {
                onEntryError("lldpRemManAddrEntry", event.getErrorMessage());
                continue;
            }
            OID idx = event.getIndex();
            try {
                if (log.isTraceEnabled()) {
                    log.trace(name + " lldpRemManAddrEntry index: " + idx);
                }
                if (idx == null) {
                    continue;
                }
                InetAddress neighborAddr;
                // After the three remote-key components come the subtype, the address length and
                // the octets: 3+2+4 = 9 components for IPv4 and 3+2+16 = 21 for IPv6. Example:
                // 0.3.1.1.4.10.0.0.5 gives local port 3, remote key 0.3.1 and address 10.0.0.5.
                if (idx.size() == 9 && idx.get(3) == LLDP_ADDR_IPV4 && idx.get(4) == 4) {
                    byte[] addr = SnmpHelper.oidToByteArray(idx, 5, 4);
                    neighborAddr = addr != null ? InetAddress.getByAddress(addr) : null;
                } else if (idx.size() == 21 && idx.get(3) == LLDP_ADDR_IPV6 && idx.get(4) == 16) {
                    byte[] addr = SnmpHelper.oidToByteArray(idx, 5, 16);
                    neighborAddr = addr != null ? InetAddress.getByAddress(addr) : null;
                } else {
                    neighborAddr = null;
                }

                if (neighborAddr != null) {
                    int port = idx.get(LLDP_PORT_IDX);
                    Integer ifIndex = portIfIndexMapping.get(port);

                    // Falls back to the LLDP local port number when the bridge-port mapping has no
                    // ifIndex for it, as edgePortKey does.
                    int ifIdx = ifIndex != null ? ifIndex : port;

                    SnmpScanner.NeighborDevice dev = neighborDevices.get(idx.subOID(0, 3));
                    // addOrReplace may still drop this connection when the advertised address is
                    // one isUsableAddress rejects. neighborConsumer is called even in that case.
                    addOrReplace(neighbors, Connection.lldp(ifIdx, neighborAddr, dev != null ? dev.lldpChassisId() : null));

                    if (dev != null) {
                        neighborConsumer.accept(dev, neighborAddr);
                    }
                    // Rows that reach this point are recorded; falling through instead means the
                    // index had an unsupported length or subtype, or parsing threw, and only then
                    // is the index logged as invalid.
                    continue;
                }
            } catch (Exception e) {
                log.warn(name + " lldpRemManAddrEntry index parse failed: " + e);
            }

            if (log.isDebugEnabled()) {
                log.debug(name + " lldpRemManAddrEntry invalid index: " + idx);
            }
        }
        return neighbors;
    }

    /**
     * Adds to the given set, or to a new one when null. The index is (ifIndex, device index), and
     * the first component is used directly as the connection's ifIndex, with no bridge-port
     * mapping. The seven columns are requested in the order their positions are read below.
     */
    public Set<Connection> getCdpNeighbors(Set<Connection> neighbors,
                                           BiConsumer<SnmpScanner.NeighborDevice, InetAddress> neighborConsumer) {
        if (log.isTraceEnabled()) {
            log.trace(name + " requesting CDP");
        }
        final List<TableEvent> events = pollTable(
            SnmpHelper.DEFAULT_MAX_REPETITIONS_DP,
            SnmpConst.cdpCacheAddressType,
            SnmpConst.cdpCacheAddress,
            SnmpConst.cdpCacheDeviceId,
            SnmpConst.cdpCacheSysName,
            SnmpConst.cdpCacheSysObjectID,
            SnmpConst.cdpCachePrimaryMgmtAddrType,
            SnmpConst.cdpCachePrimaryMgmtAddr);
        if (neighbors == null) {
            neighbors = new LinkedHashSet<>();
        }
        for (TableEvent event : CollectionUtils.emptyIfNull(events)) {
            if (event.isError()) {
                onCdpError(event.getErrorMessage());
                continue;
            }
            // The raw overload does not check columns, so the same check as pollTable's is
            // repeated here against the seven requested columns.
            if (event.getColumns() == null || event.getColumns().length != 7) {
                onCdpError("Invalid columns");
                continue;
            }
            if (log.isTraceEnabled()) {
                log.trace(name + " CDP cache: " + event);
            }
            try {
                OID idx = event.getIndex();
                if (idx == null || idx.size() != 2) {
                    onCdpError("Unexpected index: " + idx);
                    continue;
                }
                // An empty device ID becomes null, so Connection.cdp and NeighborDevice never get
                // an empty string.
                String remDevId = StringUtils.defaultIfEmpty(SnmpHelper.getValue(event.getColumns()[2]), null);
                InetAddress destAddr = cdpAddress("cdpCacheAddress", event.getColumns()[0], event.getColumns()[1]);
                InetAddress mgmt = cdpAddress("cdpCachePrimaryMgmtAddr", event.getColumns()[5], event.getColumns()[6]);
                // An unusable management address is dropped, but the connection is still built
                // from the cache address. That address is checked later, in addOrReplace.
                if (!SnmpHelper.isUsableAddress(mgmt)) {
                    mgmt = null;
                }
                if (destAddr != null) {
                    addOrReplace(neighbors, Connection.cdp(idx.get(0), destAddr, remDevId, mgmt));

                    String sysName = SnmpHelper.getValue(event.getColumns()[3]);
                    OID objId = SnmpHelper.getOID(event.getColumns()[4]);
                    // Without a system name or an object ID there is nothing to describe the
                    // neighbour, so the connection is kept but neighborConsumer is not called.
                    if (!StringUtils.isNotEmpty(sysName) && objId == null) {
                        continue;
                    }
                    SnmpScanner.NeighborDevice dev = new SnmpScanner.NeighborDevice(sysName, null, objId, -1, null,
                        remDevId, mgmt);
                    neighborConsumer.accept(dev, destAddr);
                }
            } catch (Exception e) {
                onCdpError("cdpCacheEntry read failed: " + e);
            }
        }
        return neighbors;
    }

    /**
     * Returns null silently when either varbind is missing or Null. It also returns null, with a
     * debug log, for types other than the two accepted codes. The value may be an IpAddress or raw
     * octets, and an octet string that is not 4 or 16 bytes fails in getByAddress and gives null.
     */
    private InetAddress cdpAddress(String column, VariableBinding type, VariableBinding addr) {
        if (type == null || type.getVariable() == null || type.getVariable() instanceof Null
            || addr == null || addr.getVariable() == null || addr.getVariable() instanceof Null) {
            return null;
        }
        int protocol = type.getVariable().toInt();
        if (protocol != CISCO_NET_PROTO_IPV4 && protocol != CISCO_NET_PROTO_IPV6) {
            onCdpError("Unsupported " + column + "Type " + type.getVariable().toString());
            return null;
        }
        Variable addrVar = addr.getVariable();
        try {
            if (addrVar instanceof IpAddress) {
                return ((IpAddress) addrVar).getInetAddress();
            }
            if (addrVar instanceof OctetString) {
                return InetAddress.getByAddress(((OctetString) addrVar).getValue());
            }
        } catch (Exception e) {
            onCdpError(column + " read failed: " + e);
            return null;
        }
        onCdpError("Unknown " + column + " class " + addrVar.getClass().getName());
        return null;
    }

    private void onCdpError(Object err) {
        if (log.isDebugEnabled()) {
            log.debug(name + " CDP error. " + err);
        }
    }

    /**
     * Drops null connections and connections whose destination isUsableAddress rejects. When the
     * new connection carries a MAC or a destination ID, any element equal to it under Connection's
     * equals is removed first, so the richer object replaces it. Without either, add leaves an
     * existing equal element in place.
     */
    private static void addOrReplace(Set<Connection> neighbors, Connection con) {
        if (con == null) {
            return;
        }
        if (!SnmpHelper.isUsableAddress(con.getDestAddress())) {
            // a neighbour that cannot be reached at its advertised address is not recorded
            if (log.isTraceEnabled()) {
                log.trace("Ignoring a " + con.getType() + " neighbour advertised at " + con.getDestAddress()
                    + ", which is not an address a device can answer at");
            }
            return;
        }
        if (con.getDestMacAddress() != null || con.getDestId() != null) {
            // replace an equal connection already in the set
            neighbors.remove(con);
        }
        neighbors.add(con);
    }

    /**
     * Walks inetCidrRouteTable when the device reports rows for it, counting rows per address
     * family by the destination-type component. The legacy ipCidrRouteTable is walked only when
     * that produced no IPv4 rows, and ipv6RouteTable only when it produced no IPv6 rows. Example:
     * 100 IPv4 rows and no IPv6 rows mean ipCidrRouteTable is skipped and ipv6RouteTable is walked
     * if its count is positive.
     */
    public Set<Connection> getIpForwarding(SnmpDevice.Builder bld, Set<Connection> neighbors,
                                           Map<Integer, IfEntry> idxMapping, Map<ArpKey, Long> arpTable,
                                           List<LocalSubnet> localSubnets, List<RemoteRoute> remoteRoutes) {
        if (log.isTraceEnabled()) {
            log.trace(name + " requesting IP-FORWARDING");
        }
        Set<Connection> connections = neighbors != null ? neighbors : new LinkedHashSet<>();

        // The legacy tables are walked only for the address families inetCidrRouteTable returned no rows for.
        int[] inetRowsByFamily = new int[5]; //inetCidrRouteDestType: 1=ipv4 2=ipv6 3=ipv4z 4=ipv6z
        if (bld.getInetCidrRouteNumber() > 0) {
            pollTable(
                "inetCidrRouteTable",
                (entryName, event) -> {
                    OID idx = event.getIndex();
                    if (idx.size() == 0) {
                        onEntryError(entryName, "Empty index");
                        return;
                    }
                    int destType = idx.get(0);
                    if (destType > 0 && destType < inetRowsByFamily.length) {
                        inetRowsByFamily[destType]++;
                    }
                    Integer routeType = SnmpHelper.getInt32(event.getColumns()[1]);
                    if (routeType == null || routeType != ROUTE_TYPE_REMOTE && routeType != ROUTE_TYPE_LOCAL) {
                        return;
                    }
                    int ifIdx = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                    // parseCidrRoute returns null for destination types other than the four IP
                    // types, and for indexes too short to hold the destination and prefix length.
                    CidrRoute route = parseCidrRoute(entryName, idx);
                    if (route == null) {
                        return;
                    }
                    // A local route records the network with the row's ifIndex column as given,
                    // even when that is 0.
                    if (routeType == ROUTE_TYPE_LOCAL) {
                        addLocalSubnet(localSubnets, ifIdx, route.dest(), route.prefixLength());
                        return;
                    }
                    if (route.nextHop() == null) {
                        onEntryError(entryName, "Invalid inetCidrRouteNextHop " + idx);
                        return;
                    }
                    InetAddress nextHop = toInetAddress(route.nextHop());
                    addRemoteRoute(remoteRoutes, route.dest(), route.prefixLength(), nextHop);
                    // The remote route is recorded before this check. A connection, however, needs
                    // an interface: the ifIndex column is used first, then the next hop's zone
                    // index, and with neither the row adds no connection.
                    if (ifIdx == 0) {
                        ifIdx = route.nextHop().zoneId();
                        if (ifIdx == 0) {
                            return;
                        }
                    }
                    addIpFwdConnection(entryName, ifIdx, route.nextHop().addr(), connections, idxMapping, arpTable,
                        ianaProtocolLearned(SnmpHelper.getInt32(event.getColumns()[2])), idx);
                },
                SnmpHelper.DEFAULT_MAX_REPETITIONS,
                SnmpConst.inetCidrRouteIfIndex,
                SnmpConst.inetCidrRouteType,
                SnmpConst.inetCidrRouteProto);
        }
        int inetIpv4Rows = inetRowsByFamily[1] + inetRowsByFamily[3];
        int inetIpv6Rows = inetRowsByFamily[2] + inetRowsByFamily[4];

        if (inetIpv4Rows == 0 && bld.getIpCidrRouteNumber() > 0) {
            pollTable(
                "ipCidrRouteTable",
                (entryName, event) -> {
                    OID idx = event.getIndex();
                    if (idx.size() != 13) {
                        onEntryError(entryName, "Invalid index: " + idx);
                        return;
                    }
                    Integer routeType = SnmpHelper.getInt32(event.getColumns()[1]);
                    if (routeType == null || routeType != ROUTE_TYPE_REMOTE && routeType != ROUTE_TYPE_LOCAL) {
                        return;
                    }
                    int ifIdx = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                    if (routeType == ROUTE_TYPE_LOCAL) {
                        byte[] mask = SnmpHelper.oidToByteArray(idx, 4, 4);
                        addLocalSubnet(localSubnets, ifIdx, toInetAddress(SnmpHelper.oidToByteArray(idx, 0, 4)),
                            mask != null ? InetAddressUtils.maskToPrefixLength(mask) : 0);
                        return;
                    }
                    byte[] nextHop = SnmpHelper.oidToByteArray(idx, idx.size() - 4, 4);
                    byte[] destMask = SnmpHelper.oidToByteArray(idx, 4, 4);
                    addRemoteRoute(remoteRoutes, toInetAddress(SnmpHelper.oidToByteArray(idx, 0, 4)),
                        destMask != null ? InetAddressUtils.maskToPrefixLength(destMask) : 0,
                        toInetAddress(nextHop));
                    // This table has no zone index to fall back on, so a row without an ifIndex
                    // records only the remote route.
                    if (ifIdx == 0) {
                        return;
                    }
                    addIpFwdConnection(entryName, ifIdx, nextHop, connections, idxMapping, arpTable,
                        ianaProtocolLearned(SnmpHelper.getInt32(event.getColumns()[2])), idx);
                },
                SnmpHelper.DEFAULT_MAX_REPETITIONS,
                SnmpConst.ipCidrRouteIfIndex,
                SnmpConst.ipCidrRouteType,
                SnmpConst.ipCidrRouteProto);
        }

        if (inetIpv6Rows == 0 && bld.getIpv6RouteNumber() > 0) {
            pollTable(
                "ipv6RouteTable",
                (entryName, event) -> {
                    // The columns are ifIndex, next hop, type and protocol, so the type is at
                    // position 2 here rather than 1. The index starts with the 16 destination
                    // octets followed by the prefix length.
                    Integer routeType = SnmpHelper.getInt32(event.getColumns()[2]);
                    if (routeType == null || routeType != ROUTE_TYPE_REMOTE && routeType != ROUTE_TYPE_LOCAL) {
                        return;
                    }
                    int ifIdx = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                    if (routeType == ROUTE_TYPE_LOCAL) {
                        OID localIdx = event.getIndex();
                        // The size check ensures component 16, the prefix length, exists before it
                        // is read.
                        if (localIdx.size() > 16) {
                            addLocalSubnet(localSubnets, ifIdx, toInetAddress(SnmpHelper.oidToByteArray(localIdx, 0, 16)),
                                localIdx.get(16));
                        }
                        return;
                    }
                    // The next hop comes from a column rather than the index. addIpFwdConnection
                    // turns a missing or wrongly sized value into an invalid-next-hop log entry.
                    byte[] nextHop = SnmpHelper.getBytes(event.getColumns()[1]);
                    OID remoteIdx = event.getIndex();
                    if (remoteIdx.size() > 16) {
                        addRemoteRoute(remoteRoutes, toInetAddress(SnmpHelper.oidToByteArray(remoteIdx, 0, 16)),
                            remoteIdx.get(16), toInetAddress(nextHop));
                    }
                    if (ifIdx == 0) {
                        return;
                    }
                    addIpFwdConnection(entryName, ifIdx, nextHop, connections, idxMapping, arpTable,
                        ipv6MibProtocolLearned(SnmpHelper.getInt32(event.getColumns()[3])), event.getIndex());
                },
                SnmpHelper.DEFAULT_MAX_REPETITIONS,
                SnmpConst.ipv6RouteIfIndex,
                SnmpConst.ipv6RouteNextHop,
                SnmpConst.ipv6RouteType,
                SnmpConst.ipv6RouteProtocol);
        }
        return connections;
    }

    /**
     * Whether an IANA route protocol value (RFC 4292 tables) denotes a dynamically learned route.
     */
    private static boolean ianaProtocolLearned(Integer proto) {
        // Null, meaning the column was missing, counts as not learned.
        return proto != null && SnmpConst.IP_ROUTE_PROTO_DYNAMIC.contains(proto);
    }

    /**
     * Whether an IPV6-MIB ipv6RouteProtocol value denotes a route learned by a routing protocol.
     */
    private static boolean ipv6MibProtocolLearned(Integer proto) {
        return proto != null && proto >= 5 && proto <= 9; //rip .. igrp
    }

    /**
     * A null list turns collection off. Networks that are null or have a prefix of 0 are never
     * recorded, so a probed default route cannot become a local subnet. Equal entries are recorded
     * once, using LocalSubnet's equals.
     */
    private static void addLocalSubnet(List<LocalSubnet> localSubnets, int ifIndex, InetAddress network, int prefixLength) {
        if (localSubnets == null) {
            return;
        }
        if (network != null && prefixLength > 0) {
            LocalSubnet subnet = new LocalSubnet(ifIndex, network, prefixLength);
            if (!localSubnets.contains(subnet)) {
                localSubnets.add(subnet);
            }
            return;
        }
    }

    /**
     * Resolves every network of the interfaces, and the default route of each address family in use, against the
     * agent's route table with one GETNEXT per prefix.
     */
    public Set<Connection> probeRoutes(SnmpDevice.Builder bld, Set<Connection> neighbors,
                                       Map<Integer, IfEntry> idxMapping, Map<ArpKey, Long> arpTable,
                                       List<LocalSubnet> localSubnets, List<RemoteRoute> remoteRoutes) {
        Set<Connection> connections = neighbors != null ? neighbors : new LinkedHashSet<>();
        // tableFor returns INET for both families whenever the device reports inetCidrRouteTable
        // rows, and otherwise the family's legacy table, or null when it has none.
        RouteTable forIpv4 = tableFor(bld, 4);
        RouteTable forIpv6 = tableFor(bld, 16);
        if (forIpv4 == null && forIpv6 == null) {
            return connections;
        }
        Probe probe = new Probe();
        boolean ipv4 = false;
        boolean ipv6 = false;
        for (IfEntry entry : idxMapping.values()) {
            if (entry.getNetworks() == null) {
                continue;
            }
            for (IpNetwork network : entry.getNetworks()) {
                // Networks without a valid prefix cannot be masked into a row index, so they are
                // only counted.
                if (!network.isValid()) {
                    probe.skipped++;
                    continue;
                }
                byte[] masked = InetAddressUtils.applyPrefix(network.getIpAddress().getAddress(),
                    network.getPrefixLength());
                boolean isIpv4 = masked.length == 4;
                RouteTable table = isIpv4 ? forIpv4 : forIpv6;
                if (table == null) {
                    probe.unsupported++;
                    continue;
                }
                // The flags record only families that were actually probed, so the default route
                // is looked up only for those.
                ipv4 |= isIpv4;
                ipv6 |= !isIpv4;
                probeRoute(table, probe, entry.getIndex(), masked, network.getPrefixLength(), connections,
                    idxMapping, arpTable, localSubnets, remoteRoutes);
            }
        }
        // the default route of each address family that had a network probed
        if (ipv4) {
            // The default route is probed with ifIndex 0 and prefix 0. A remote answer still
            // yields a connection through the next hop's interface or zone.
            probeRoute(forIpv4, probe, 0, new byte[4], 0, connections, idxMapping, arpTable,
                localSubnets, remoteRoutes);
        }
        if (ipv6) {
            probeRoute(forIpv6, probe, 0, new byte[16], 0, connections, idxMapping, arpTable,
                localSubnets, remoteRoutes);
        }
        if (log.isDebugEnabled()) {
            log.debug(name + " route probe: ipv4=" + forIpv4 + " ipv6=" + forIpv6
                + " attempted=" + probe.attempted + " terminated=" + probe.local
                + " routed=" + probe.remote + " skipped without a prefix=" + probe.skipped
                + " skipped with no table=" + probe.unsupported);
        }
        return connections;
    }

    private static RouteTable tableFor(SnmpDevice.Builder bld, int addressSize) {
        if (bld.getInetCidrRouteNumber() > 0) {
            return RouteTable.INET;
        }
        if (addressSize == 4) {
            return bld.getIpCidrRouteNumber() > 0 ? RouteTable.IP_CIDR : null;
        }
        return bld.getIpv6RouteNumber() > 0 ? RouteTable.IPV6 : null;
    }

    /**
     * The route tables a prefix can be probed in, with the columns each probe reads.
     */
    private enum RouteTable {
        INET("inetCidrRouteTable", SnmpConst.inetCidrRouteIfIndex, SnmpConst.inetCidrRouteType, null,
            SnmpConst.inetCidrRouteProto, true),
        IP_CIDR("ipCidrRouteTable", SnmpConst.ipCidrRouteIfIndex, SnmpConst.ipCidrRouteType, null,
            SnmpConst.ipCidrRouteProto, true),
        IPV6("ipv6RouteTable", SnmpConst.ipv6RouteIfIndex, SnmpConst.ipv6RouteType, SnmpConst.ipv6RouteNextHop,
            SnmpConst.ipv6RouteProtocol, false);

        /**
         * Name used in log messages and, through addIpFwdConnection, in invalid-next-hop messages.
         */
        private final String entryName;
        private final OID ifIndexColumn;
        private final OID typeColumn;
        /**
         * Only IPV6 has a next-hop column; the other tables encode the next hop in the row index,
         * which probedNextHop parses.
         */
        private final OID nextHopColumn;
        private final OID protoColumn;
        /**
         * Selects which protocol codes protocolLearned counts as dynamic: the IANA set for the RFC
         * 4292 tables, or the IPV6-MIB range.
         */
        private final boolean ianaProtocol;

        RouteTable(String entryName, OID ifIndexColumn, OID typeColumn, OID nextHopColumn, OID protoColumn,
                   boolean ianaProtocol) {
            this.entryName = entryName;
            this.ifIndexColumn = ifIndexColumn;
            this.typeColumn = typeColumn;
            this.nextHopColumn = nextHopColumn;
            this.protoColumn = protoColumn;
            this.ianaProtocol = ianaProtocol;
        }

        OID protoColumn() {
            return protoColumn;
        }

        boolean protocolLearned(Integer proto) {
            return ianaProtocol ? ianaProtocolLearned(proto) : ipv6MibProtocolLearned(proto);
        }

        String entryName() {
            return entryName;
        }

        OID ifIndexColumn() {
            return ifIndexColumn;
        }

        OID typeColumn() {
            return typeColumn;
        }

        OID nextHopColumn() {
            return nextHopColumn;
        }

        /** The leading index components that identify the destination prefix of a route. */
        OID seedSuffix(byte[] masked, int prefixLength) {
            OID suffix = new OID();
            switch (this) {
                case INET -> {
                    suffix.append(masked.length == 4 ? 1 : 2); //inetCidrRouteDestType: ipv4 / ipv6
                    suffix.append(masked.length);
                    appendOctets(suffix, masked);
                    suffix.append(prefixLength);
                }
                // ipCidrRoute is indexed by the destination mask instead of a prefix length
                case IP_CIDR -> {
                    appendOctets(suffix, masked);
                    // Applying the prefix to an all-ones address yields the netmask. Example:
                    // prefix 24 gives 255.255.255.0.
                    appendOctets(suffix, InetAddressUtils.applyPrefix(ALL_ONES_IPV4_MASK, prefixLength));
                }
                case IPV6 -> {
                    // Example for IPV6: the 16 octets of the network followed by the prefix
                    // length. The trailing route index is left off, so the first route for the
                    // prefix is returned.
                    appendOctets(suffix, masked);
                    suffix.append(prefixLength);
                }
            }
            return suffix;
        }

        private static void appendOctets(OID oid, byte[] octets) {
            for (byte b : octets) {
                // The mask turns a signed byte into 0 to 255, so the octet 0xFF becomes 255 rather
                // than -1, which an OID component needs.
                oid.append(b & 0xFF);
            }
        }
    }

    private static final byte[] ALL_ONES_IPV4_MASK = {-1, -1, -1, -1};

    /**
     * Counters for one probeRoutes call. attempted grows on every probe, local and remote only on
     * matching rows of those types, skipped for networks without a valid prefix and unsupported
     * for families with no table. They are only written to the debug log.
     */
    private static final class Probe {
        private int attempted;
        private int local;
        private int remote;
        private int skipped;
        private int unsupported;
    }

    private void probeRoute(RouteTable table, Probe probe, int ifIndex, byte[] masked, int prefixLength,
                            Set<Connection> connections, Map<Integer, IfEntry> idxMapping, Map<ArpKey, Long> arpTable,
                            List<LocalSubnet> localSubnets, List<RemoteRoute> remoteRoutes) {
        // Each seed is a column OID followed by the prefix, so one GETNEXT returns that column of
        // the first row at or after the prefix. The row belongs to the prefix only when the
        // returned OID still starts with the seed.
        OID suffix = table.seedSuffix(masked, prefixLength);
        OID ifIndexSeed = seeded(table.ifIndexColumn(), suffix);
        OID typeSeed = seeded(table.typeColumn(), suffix);
        OID nextHopSeed = table.nextHopColumn() != null ? seeded(table.nextHopColumn(), suffix) : null;
        OID protoSeed = seeded(table.protoColumn(), suffix);
        // The number of varbinds requested, which the response must contain at least; the protocol
        // varbind is always the last of them.
        int expected = nextHopSeed != null ? 4 : 3;

        probe.attempted++;
        try {
            ResponseEvent<UdpAddress> response = nextHopSeed != null
                    ? snmpGetNext(ifIndexSeed, typeSeed, nextHopSeed, protoSeed)
                    : snmpGetNext(ifIndexSeed, typeSeed, protoSeed);
            // Any SNMP error status, missing response or short response ends the probe quietly: it
            // counts as attempted, but as neither local nor remote.
            if (response == null || response.getResponse() == null
                    || response.getResponse().getErrorStatus() != PDU.noError
                    || response.getResponse().size() < expected) {
                return;
            }
            VariableBinding ifIndexVb = response.getResponse().get(0);
            VariableBinding typeVb = response.getResponse().get(1);
            VariableBinding nextHopVb = nextHopSeed != null ? response.getResponse().get(2) : null;
            VariableBinding protoVb = response.getResponse().get(expected - 1);

            // If the type varbind came from a later row, the table has no route for this exact
            // prefix, and nothing is recorded.
            if (!matchesSeed(typeVb, typeSeed)) {
                return;
            }
            Integer routeType = SnmpHelper.getInt32(typeVb);
            if (routeType == null) {
                return;
            }

            // The local subnet is attributed to the interface the network was configured on (the
            // ifIndex parameter), not to the row's ifIndex column.
            if (routeType == ROUTE_TYPE_LOCAL) {
                probe.local++;
                addLocalSubnet(localSubnets, ifIndex, toInetAddress(masked), prefixLength);
                return;
            }
            if (routeType != ROUTE_TYPE_REMOTE) {
                return;
            }

            // The row index is the type varbind's OID with the column prefix removed. It is parsed
            // for the next hop and passed on for log messages.
            OID idx = new OID(typeVb.getOid().getValue(), table.typeColumn().size(),
                    typeVb.getOid().size() - table.typeColumn().size());
            ZonedInetAddress nextHop = probedNextHop(table, idx, nextHopVb, nextHopSeed);
            if (nextHop == null) {
                return;
            }
            probe.remote++;
            addRemoteRoute(remoteRoutes, toInetAddress(masked), prefixLength, toInetAddress(nextHop.addr()));

            // The ifIndex is used only when it was read from the same row; otherwise the next hop's zone is used.
            int egress = matchesSeed(ifIndexVb, ifIndexSeed) ? SnmpHelper.getInt32OrZero(ifIndexVb) : 0;
            if (egress == 0) {
                egress = nextHop.zoneId();
            }
            if (egress != 0) {
                // The protocol counts only when it was read from the same row; otherwise the route
                // is treated as not learned.
                boolean learned = matchesSeed(protoVb, protoSeed)
                    && table.protocolLearned(SnmpHelper.getInt32(protoVb));
                addIpFwdConnection(table.entryName(), egress, nextHop.addr(), connections, idxMapping, arpTable, learned, idx);
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(name + " route probe IO error for " + typeSeed + ": " + e);
            }
        }
    }

    /**
     * INET parses the full index, including policy and next-hop type. IP_CIDR takes the last four
     * index components. IPV6 reads the next-hop column, which must come from the seeded row and be
     * exactly 16 bytes. None of these supply a zone index, except INET when the next-hop type is
     * zoned.
     */
    private ZonedInetAddress probedNextHop(RouteTable table, OID idx, VariableBinding nextHopVb, OID nextHopSeed) {
        switch (table) {
            case INET -> {
                CidrRoute route = parseCidrRoute(table.entryName(), idx);
                return route != null ? route.nextHop() : null;
            }
            // The next hop is the last four components of the row index.
            case IP_CIDR -> {
                byte[] addr = SnmpHelper.oidToByteArray(idx, idx.size() - 4, 4);
                return addr != null ? new ZonedInetAddress(addr, 0) : null;
            }
            default -> {
                if (!matchesSeed(nextHopVb, nextHopSeed)) {
                    return null;
                }
                byte[] addr = SnmpHelper.getBytes(nextHopVb);
                return addr != null && addr.length == 16 ? new ZonedInetAddress(addr, 0) : null;
            }
        }
    }

    private static OID seeded(OID column, OID suffix) {
        // The suffix is appended to a new OID built from the column, leaving the shared column
        // constant unchanged.
        OID seed = new OID(column);
        seed.append(suffix);
        return seed;
    }

    /**
     * Whether the varbind was read from a row under the seed rather than from some later row or column.
     */
    private static boolean matchesSeed(VariableBinding vb, OID seed) {
        // A missing varbind, or one from any other row or column, fails, so answers that ran past
        // the seeded prefix are never mistaken for the prefix's own row.
        OID oid = vb != null ? vb.getOid() : null;
        return oid != null && oid.size() >= seed.size() && oid.startsWith(seed);
    }

    private static void addRemoteRoute(List<RemoteRoute> remoteRoutes, InetAddress network, int prefixLength, InetAddress nextHop) {
        if (remoteRoutes == null) {
            return;
        }
        if (network != null && nextHop != null && prefixLength >= 0 && !nextHop.isAnyLocalAddress()) {
            for (RemoteRoute known : remoteRoutes) {
                if (known.prefixLength() == prefixLength && known.network().equals(network)) {
                    // keep the first route found for a prefix
                    return;
                }
            }
            remoteRoutes.add(new RemoteRoute(network, prefixLength, nextHop));
            return;
        }
    }

    /**
     * The destination and prefix parsed from an inetCidrRouteTable index. nextHop is null when the
     * index ends before the next-hop part.
     */
    private static final class CidrRoute {
        private final InetAddress dest;
        private final int prefixLength;
        private final ZonedInetAddress nextHop;

        CidrRoute(InetAddress dest, int prefixLength, ZonedInetAddress nextHop) {
            this.dest = dest;
            this.prefixLength = prefixLength;
            this.nextHop = nextHop;
        }

        InetAddress dest() {
            return dest;
        }

        int prefixLength() {
            return prefixLength;
        }

        ZonedInetAddress nextHop() {
            return nextHop;
        }
    }

    /**
     * Turns a route's next hop into an IP-forwarding connection after several checks. The address
     * must parse and be usable, and the interface must be known. Optionally, an ARP entry must
     * exist, unless the interface has no ARP coverage or the route was learned. Finally, the next
     * hop must fall inside one of the interface's subnets. Each outcome that reaches the interface
     * lookup bumps one nextHopStats counter.
     */
    private void addIpFwdConnection(String entryName, int ifIdx, byte[] nextHop,
                                          Set<Connection> connections, Map<Integer, IfEntry> idxMapping,
                                          Map<ArpKey, Long> arpTable, boolean protocolLearned, OID rowIdx) {
        try {
            InetAddress destAddr = InetAddress.getByAddress(nextHop);
            // Unusable addresses are dropped before any counter is updated, so they appear in none
            // of the statistics.
            if (SnmpHelper.isUsableAddress(destAddr)) {
                IfEntry e = idxMapping.get(ifIdx);
                if (e == null) {
                    if (log.isDebugEnabled()) {
                        log.debug(name + " IP-FORWARDING invalid ifIndex " + ifIdx);
                    }
                    return;
                }
                // The MAC is looked up by (ifIndex, next hop). A null MAC is allowed through the
                // later checks, and the connection then carries no MAC.
                Long mac = arpTable.get(new ArpKey(ifIdx, destAddr));

                if (SnmpHelper.NEXT_HOP_ARP_VALIDATION_ENABLED && mac == null) {
                    if (!arpCovers(ifIdx, destAddr)) {
                        // no neighbour cache data for this interface and address family: keep the route
                        nextHopStats.arpSkippedNoCoverage();
                    } else if (protocolLearned) {
                        // a route learned by a routing protocol is kept without a neighbour cache entry
                        nextHopStats.arpSkippedRouteProto();
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(name + ": skip next_hop without arp/ndp record: idx=" + ifIdx + " next_hop=" + InetAddresses.toAddrString(destAddr));
                        }
                        nextHopStats.noArpEntry();
                        return;
                    }
                }

                // The interface has no addresses to compare with, so an ARP-confirmed MAC is the
                // only way to accept the next hop here.
                if (CollectionUtils.isEmpty(e.getNetworks())) {
                    // If the interface has no networks there is nothing to check the next_hop against: accept it when
                    // the neighbour was already confirmed by ARP, drop it otherwise because it cannot be confirmed.
                    if (mac != null) {
                        nextHopStats.accepted();
                        addOrReplace(connections, Connection.ipForwarding(ifIdx, destAddr, mac));
                        return;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(name + ": interface without IPs: idx=" + ifIdx + " next_hop=" + InetAddresses.toAddrString(destAddr));
                    }
                    nextHopStats.noNetworkNoMac();
                    return;
                }
                if (SnmpHelper.IP_FORWARDING_SUBNETS_VALIDATION_ENABLED) {
                    boolean allInvalidPrefixes = true;
                    for (IpNetwork net : e.getNetworks()) {
                        if (net.sameSubnet(nextHop)) {
                            nextHopStats.accepted();
                            addOrReplace(connections, Connection.ipForwarding(ifIdx, destAddr, mac));
                            return;
                        }
                        // networks without a valid prefix (e.g. prefix length 0) can't be checked against
                        if (net.isValid()) {
                            allInvalidPrefixes = false;
                        }
                    }
                    // When every network lacks a usable prefix, subnet matching proves nothing, so
                    // an ARP-confirmed next hop is accepted instead.
                    if (allInvalidPrefixes && mac != null) {
                        nextHopStats.accepted();
                        addOrReplace(connections, Connection.ipForwarding(ifIdx, destAddr, mac));
                        return;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(name + ": next_hop is not within interface subnet: idx=" + ifIdx + " next_hop=" + InetAddresses.toAddrString(destAddr));
                    }
                    if (allInvalidPrefixes) {
                        nextHopStats.noNetworkNoMac();
                        return;
                    }
                    nextHopStats.notInSubnet();
                    return;
                }
                // validation against the subnets of the interface is disabled
                addOrReplace(connections, Connection.ipForwarding(ifIdx, destAddr, mac));
                nextHopStats.accepted();
            }
        } catch (UnknownHostException e) {
            onEntryError(entryName, "Invalid route NextHop " + rowIdx);
        }
    }

    /**
     * Vendor tables are tried first, chosen by the device's enterprise number, then BGP4-V2-MIB,
     * then BGP4-MIB. A fallback runs only when the previous table counted no rows at all, so a
     * vendor table holding only non-established peers still suppresses the standard MIBs.
     */
    public Set<Connection> pollBgpConnections(Set<Connection> neighbors, Map<Integer, IfEntry> idxMapping, Map<ArpKey, Long> arpTable) {
        if (log.isTraceEnabled()) {
            log.trace(name + " requesting BGP tables");
        }
        Set<Connection> connections = neighbors != null ? neighbors : new LinkedHashSet<>();
        int success = 0;
        int pen = device.getPen();
        if (pen == SnmpConst.CISCO_PEN) {
            success = pollCiscoBgp4Peers(connections, idxMapping, arpTable);
        } else if (pen == SnmpConst.ARISTA_PEN) {
            success = pollAristaBgp4V2Peers(connections, idxMapping, arpTable);
        } else if (pen == SnmpConst.JUNIPER_PEN) {
            success = pollJuniperBgp4V2Peers(connections, idxMapping, arpTable);
        }
        if (success == 0) {
            success = pollBgp4V2Peers(connections, idxMapping, arpTable);
            if (success == 0) {
                pollBgp4Peers(connections, idxMapping, arpTable);
            }
        }
        return connections;
    }

    public Set<Connection> pollOspfv3Connections(Set<Connection> neighbors, Map<Integer, IfEntry> idxMapping, Map<ArpKey, Long> arpTable) {
        // The router ID is stored on the device builder even when the neighbour walk finds
        // nothing.
        requestOID(SnmpConst.ospfv3RouterId, pdu -> {
            int routerId = SnmpHelper.getOspfRouterId(pdu.getVariable(SnmpConst.ospfv3RouterId));
            device.ospfRouterId(SnmpHelper.ospfRouterIdToString(routerId));
        });
        // The check reads the builder, so a router ID stored earlier on it also lets the walk go
        // ahead. When there is none, the given set, possibly null, is returned unchanged.
        if (device.getOspfRouterId() == null) {
            if (log.isDebugEnabled()) {
                log.debug(name + " No OSPFv3 (ospfv3RouterId)");
            }
            return neighbors;
        }
        if (log.isTraceEnabled()) {
            log.trace(name + " requesting OSPFv3 ospfv3NbrTable, routerId=" + device.getOspfRouterId());
        }
        Set<Connection> connections = neighbors != null ? neighbors : new LinkedHashSet<>();
        pollTable(
            "ospfv3NbrEntry",
            (entryName, event) -> {
                // The index is ifIndex, instance ID and neighbour router ID; only those first
                // three components are read.
                OID idx = event.getIndex();
                if (idx.size() < 3) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                int state = SnmpHelper.getInt32OrZero(event.getColumns()[2]);
                if (state < 4) { // below twoWay
                    return;
                }
                int ifIdx = idx.get(0);
                IfEntry e = idxMapping.get(ifIdx);
                // Neighbours on interfaces missing from idxMapping, which getInterfaces omits when
                // admin-down or loopback, or on interfaces that are not up, are ignored.
                if (e == null || !e.isUp()) {
                    return;
                }
                // The router ID index component is converted to dotted text, and a null result
                // drops the row.
                int remoteRtrIdBits = idx.get(2);
                String remoteRtrId = SnmpHelper.ospfRouterIdToString(remoteRtrIdBits);
                if (remoteRtrId == null) {
                    return;
                }
                int destIfId = SnmpHelper.getInt32OrZero(event.getColumns()[3]);

                try {
                    int addrType = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                    ZonedInetAddress nbr = parseInetAddress(event.getColumns()[1], addrType);
                    // The neighbour address column is used when it decodes under its address type;
                    // otherwise the router ID bits are used as an IPv4 address.
                    InetAddress destAddr = nbr != null && nbr.addr() != null
                        ? InetAddress.getByAddress(nbr.addr())
                        : InetAddressUtils.fromInteger(remoteRtrIdBits);
                    // The MAC lookup is skipped when no neighbour table was collected.
                    Long mac = arpTable.isEmpty() ? null : arpTable.get(new ArpKey(ifIdx, destAddr));
                    addOrReplace(connections,
                        Connection.ospf(ifIdx, destAddr, device.getOspfRouterId(), remoteRtrId, mac, destIfId));
                } catch (UnknownHostException ex) {
                    onEntryError(entryName, "Invalid OSPFv3 neighbor address, index " + idx);
                }
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS_DP,
            SnmpConst.ospfv3NbrAddressType,
            SnmpConst.ospfv3NbrAddress,
            SnmpConst.ospfv3NbrState,
            SnmpConst.ospfv3NbrIfId
        );
        return connections;
    }

    /**
     * The index is instance, remote address type and length-prefixed remote address. Only
     * established peers are kept. The local address is decoded with its own type column, and the
     * AS values are read as unsigned 32-bit numbers. Returns the row count, which
     * pollBgpConnections uses to decide on fallbacks.
     */
    private int pollBgp4V2Peers(Set<Connection> connections, Map<Integer, IfEntry> idxMapping, Map<ArpKey, Long> arpTable) {
        return pollTable(
            "bgp4V2PeerEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                // bgpPeerInstance, bgpPeerRemoteAddrType, bgpPeerRemoteAddr
                if (idx.size() < 3) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                final int state = SnmpHelper.getInt32OrZero(event.getColumns()[5]);
                if (state != SnmpConst.BGP_PEER_STATE_ESTABLISHED) {
                    return;
                }

                final int remoteAddrType = idx.get(1);
                final ZonedInetAddress remoteZoned = parseInetAddress(idx, remoteAddrType, 2);
                if (remoteZoned == null) {
                    onEntryError(entryName, "Cannot parse remote address: " + idx);
                    return;
                }

                final int localAddrType = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                final ZonedInetAddress localZoned = parseInetAddress(event.getColumns()[1], localAddrType);
                final String localIdentifier = SnmpHelper.getBgpIdAsString(event.getColumns()[2]);
                final long remoteAs = SnmpHelper.getUInt32OrZero(event.getColumns()[3]);
                final String remoteIdentifier = SnmpHelper.getBgpIdAsString(event.getColumns()[4]);
                final long localAs = SnmpHelper.getUInt32OrZero(event.getColumns()[6]);

                Connection con = buildBgpConnection(idxMapping, arpTable, entryName,
                    localZoned, remoteZoned, localIdentifier, remoteIdentifier, localAs, remoteAs);
                addOrReplace(connections, con);
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS_DP,
            SnmpConst.bgp4V2PeerLocalAddrType,
            SnmpConst.bgp4V2PeerLocalAddr,
            SnmpConst.bgp4V2PeerLocalIdentifier,
            SnmpConst.bgp4V2PeerRemoteAs,
            SnmpConst.bgp4V2PeerRemoteIdentifier,
            SnmpConst.bgp4V2PeerState,
            SnmpConst.bgp4V2PeerLocalAs
        );
    }

    private int pollCiscoBgp4Peers(Set<Connection> connections, Map<Integer, IfEntry> idxMapping,
                                   Map<ArpKey, Long> arpTable) {
        // cbgpPeer3Table is preferred. cbgpPeer2Table is walked only when peer3 returned no rows.
        int count = pollCiscoBgp4V3Peers(connections, idxMapping, arpTable);
        if (count > 0) {
            return count;
        }
        return pollTable(
            "cbgpPeer2Entry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                // cbgpPeer2RemoteAddrType, cbgpPeer2RemoteAddr
                if (idx.size() < 2) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                final int state = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                if (state != SnmpConst.BGP_PEER_STATE_ESTABLISHED) {
                    return;
                }

                // The index is (remote address type, remote address). No local address type is
                // read, so the local address column is decoded with the remote's type and gives
                // null when the lengths differ.
                final int addrType = idx.get(0);
                final ZonedInetAddress remoteZoned = parseInetAddress(idx, addrType, 1);
                if (remoteZoned == null) {
                    onEntryError(entryName, "Cannot parse remote address: " + idx);
                    return;
                }
                final ZonedInetAddress localZoned = parseInetAddress(event.getColumns()[1], addrType);
                final String localIdentifier = SnmpHelper.getBgpIdAsString(event.getColumns()[2]);
                final long remoteAs = SnmpHelper.getUInt32OrZero(event.getColumns()[3]);
                final String remoteIdentifier = SnmpHelper.getBgpIdAsString(event.getColumns()[4]);
                final long localAs = SnmpHelper.getUInt32OrZero(event.getColumns()[5]);

                final Connection con = buildBgpConnection(idxMapping, arpTable, entryName,
                    localZoned, remoteZoned, localIdentifier, remoteIdentifier, localAs, remoteAs);
                addOrReplace(connections, con);
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS_DP,
            SnmpConst.cbgpPeer2State,
            SnmpConst.cbgpPeer2LocalAddr,
            SnmpConst.cbgpPeer2LocalIdentifier,
            SnmpConst.cbgpPeer2RemoteAs,
            SnmpConst.cbgpPeer2RemoteIdentifier,
            SnmpConst.cbgpPeer2LocalAs
        );
    }

    private int pollCiscoBgp4V3Peers(Set<Connection> connections, Map<Integer, IfEntry> idxMapping,
                                            Map<ArpKey, Long> arpTable) {
        return pollTable(
            "cbgpPeer3Entry",
            (entryName, event) -> {
                // cbgpPeer3InstanceName, cbgpPeer3RemoteAddrType, cbgpPeer3RemoteAddr
                OID idx = event.getIndex();
                if (idx.size() < 3) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                final int state = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                if (state != SnmpConst.BGP_PEER_STATE_ESTABLISHED) {
                    return;
                }

                // The address type is read from component 1 and the length-prefixed remote address
                // from component 2. The local address is again decoded with the remote's type.
                final int addrType = idx.get(1);
                final ZonedInetAddress remoteZoned = parseInetAddress(idx, addrType, 2);
                if (remoteZoned == null) {
                    onEntryError(entryName, "Cannot parse remote address: " + idx);
                    return;
                }
                final ZonedInetAddress localZoned = parseInetAddress(event.getColumns()[1], addrType);
                final String localIdentifier = SnmpHelper.getBgpIdAsString(event.getColumns()[2]);
                final long remoteAs = SnmpHelper.getUInt32OrZero(event.getColumns()[3]);
                final String remoteIdentifier = SnmpHelper.getBgpIdAsString(event.getColumns()[4]);
                final long localAs = SnmpHelper.getUInt32OrZero(event.getColumns()[5]);

                final Connection con = buildBgpConnection(idxMapping, arpTable, entryName,
                    localZoned, remoteZoned, localIdentifier, remoteIdentifier, localAs, remoteAs);
                addOrReplace(connections, con);
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS_DP,
            SnmpConst.cbgpPeer3State,
            SnmpConst.cbgpPeer3LocalAddr,
            SnmpConst.cbgpPeer3LocalIdentifier,
            SnmpConst.cbgpPeer3RemoteAs,
            SnmpConst.cbgpPeer3RemoteIdentifier,
            SnmpConst.cbgpPeer3LocalAs
        );
    }

    private int pollAristaBgp4V2Peers(Set<Connection> connections, Map<Integer, IfEntry> idxMapping,
                                             Map<ArpKey, Long> arpTable) {
        // Uses the same index layout and column positions as the standard bgp4V2PeerTable walk.
        return pollTable(
            "aristaEntBgp4V2PeerEntry",
            ((entryName, event) -> {
                OID idx = event.getIndex();
                // bgpPeerInstance, bgpPeerRemoteAddrType, bgpPeerRemoteAddr
                if (idx.size() < 3) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                final int state = SnmpHelper.getInt32OrZero(event.getColumns()[5]);
                if (state != SnmpConst.BGP_PEER_STATE_ESTABLISHED) {
                    return;
                }

                final int remoteAddrType = idx.get(1);
                final ZonedInetAddress remoteZoned = parseInetAddress(idx, remoteAddrType, 2);
                if (remoteZoned == null) {
                    onEntryError(entryName, "Cannot parse remote address: " + idx);
                    return;
                }

                final int localAddrType = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                final ZonedInetAddress localZoned = parseInetAddress(event.getColumns()[1], localAddrType);
                final String localIdentifier = SnmpHelper.getBgpIdAsString(event.getColumns()[2]);
                final long remoteAs = SnmpHelper.getUInt32OrZero(event.getColumns()[3]);
                final String remoteIdentifier = SnmpHelper.getBgpIdAsString(event.getColumns()[4]);
                final long localAs = SnmpHelper.getUInt32OrZero(event.getColumns()[6]);

                final Connection con = buildBgpConnection(idxMapping, arpTable, entryName, 
                    localZoned, remoteZoned, localIdentifier, remoteIdentifier, localAs, remoteAs);
                addOrReplace(connections, con);
            }),
            SnmpHelper.DEFAULT_MAX_REPETITIONS_DP,
            SnmpConst.aristaEntBgp4V2PeerLocalAddrType,
            SnmpConst.aristaEntBgp4V2PeerLocalAddr,
            SnmpConst.aristaEntBgp4V2PeerLocalIdentifier,
            SnmpConst.aristaEntBgp4V2PeerRemoteAs,
            SnmpConst.aristaEntBgp4V2PeerRemoteIdentifier,
            SnmpConst.aristaEntBgp4V2PeerState,
            SnmpConst.aristaEntBgp4V2PeerLocalAs
        );
    }

    private int pollJuniperBgp4V2Peers(Set<Connection> connections, Map<Integer, IfEntry> idxMapping,
                                              Map<ArpKey, Long> arpTable) {
        // One-element array, so the requestOID lambda can store the scalar; it stays null when the
        // GET fails or returns no usable identifier.
        final String[] localIdHolder = {null};
        requestOID(SnmpConst.jnxBgpM2LocalIdentifier, pdu ->
            localIdHolder[0] = SnmpHelper.getBgpIdAsString(pdu.getVariable(SnmpConst.jnxBgpM2LocalIdentifier)));
        // Without the local identifier, no connection could be built, so the table is not walked,
        // and 0 lets the standard MIBs be tried.
        if (localIdHolder[0] == null) {
            if (log.isDebugEnabled()) {
                log.debug(name + " No BGP4-V2-MIB-JUNIPER");
            }
            return 0;
        }
        return pollTable(
            "jnxBgpM2PeerEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                // instance, local address type, local address, remote address type, remote address
                if (idx.size() < 3) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                final int state = SnmpHelper.getInt32OrZero(event.getColumns()[1]);
                if (state != SnmpConst.BGP_PEER_STATE_ESTABLISHED) {
                    return;
                }

                final int localAddrType = idx.get(1);
                final ZonedInetAddress localZoned = parseInetAddress(idx, localAddrType, 2);
                if (localZoned == null) {
                    onEntryError(entryName, "Cannot parse local address: " + idx);
                    return;
                }

                // The remote type follows the local address, whose length is at component 2.
                // Example: an IPv4 local address has length 4, so the remote type is at 3+4 = 7
                // and the remote address is read from 8.
                int remoteAddrTypePos = 3 + idx.get(2);
                if (idx.size() <= remoteAddrTypePos) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                final int remoteAddrType = idx.get(remoteAddrTypePos);
                final ZonedInetAddress remoteZoned = parseInetAddress(idx, remoteAddrType, remoteAddrTypePos + 1);
                if (remoteZoned == null) {
                    onEntryError(entryName, "Cannot parse remote address: " + idx);
                    return;
                }

                final String remoteIdentifier = SnmpHelper.getBgpIdAsString(event.getColumns()[0]);
                final long remoteAs = SnmpHelper.getUInt32OrZero(event.getColumns()[2]);
                final long localAs = SnmpHelper.getUInt32OrZero(event.getColumns()[3]);

                final Connection con = buildBgpConnection(idxMapping, arpTable, entryName,
                    localZoned, remoteZoned, localIdHolder[0], remoteIdentifier, localAs, remoteAs);
                addOrReplace(connections, con);
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS_DP,
            SnmpConst.jnxBgpM2PeerIdentifier,
            SnmpConst.jnxBgpM2PeerState,
            SnmpConst.jnxBgpM2PeerRemoteAs,
            SnmpConst.jnxBgpM2PeerLocalAs
        );
    }

    private void pollBgp4Peers(Set<Connection> connections, Map<Integer, IfEntry> idxMapping,
                               Map<ArpKey, Long> arpTable) {
        // Same holder pattern as the Juniper walk; without bgpIdentifier, BGP4-MIB is treated as
        // absent and no table is walked.
        final String[] localIdHolder = {null};
        requestOID(SnmpConst.bgpIdentifier, pdu ->
            localIdHolder[0] = SnmpHelper.getBgpIdAsString(pdu.getVariable(SnmpConst.bgpIdentifier)));
        if (localIdHolder[0] == null) {
            if (log.isDebugEnabled()) {
                log.debug(name + " No BGP4");
            }
            return;
        }
        // The local AS stays 0 when its GET fails, and connections are still built with that
        // value.
        final long[] localAsHolder = {0};
        requestOID(SnmpConst.bgpLocalAs, pdu ->
            localAsHolder[0] = SnmpHelper.getUInt32OrZero(pdu.getVariable(SnmpConst.bgpLocalAs)));

        pollTable(
            "bgpPeerEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                // bgpPeerRemoteAddr
                if (idx.size() != 4) {
                    onEntryError(entryName, "Invalid index: " + idx);
                    return;
                }
                final int state = SnmpHelper.getInt32OrZero(event.getColumns()[1]);
                if (state != SnmpConst.BGP_PEER_STATE_ESTABLISHED) {
                    return;
                }
                final byte[] remoteBytes = SnmpHelper.oidToByteArray(idx, 0, 4);
                if (remoteBytes == null) {
                    onEntryError(entryName, "Cannot parse remote address: " + idx);
                    return;
                }
                final byte[] localBytes = SnmpHelper.getBytes(event.getColumns()[2]);
                // The local address must be a 4-byte IPv4 value, since this MIB has no address
                // type.
                if (localBytes == null || localBytes.length != 4) {
                    onEntryError(entryName, "Invalid bgpPeerLocalAddr: " + event.getColumns()[2]);
                    return;
                }
                final String remoteIdentifier = SnmpHelper.getBgpIdAsString(event.getColumns()[0]);
                final long remoteAs = SnmpHelper.getUInt32OrZero(event.getColumns()[3]);

                // BGP4-MIB carries no zone indexes, so findIfIndex can only find the interface by
                // matching the local address.
                final Connection con = buildBgpConnection(idxMapping, arpTable, entryName,
                    new ZonedInetAddress(localBytes, 0), new ZonedInetAddress(remoteBytes, 0),
                    localIdHolder[0], remoteIdentifier, localAsHolder[0], remoteAs);
                addOrReplace(connections, con);
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS_DP,
            SnmpConst.bgpPeerIdentifier,
            SnmpConst.bgpPeerState,
            SnmpConst.bgpPeerLocalAddr,
            SnmpConst.bgpPeerRemoteAs
        );
    }

    /**
     * Returns null, which addOrReplace ignores, when either identifier or address is missing, no
     * interface can be found for the session, or an address does not parse. The MAC is looked up
     * on the found interface, and is null when no neighbour table was collected.
     */
    private Connection buildBgpConnection(Map<Integer, IfEntry> idxMapping, Map<ArpKey, Long> arpTable,
                                          String entryName, ZonedInetAddress localZoned, ZonedInetAddress remoteZoned,
                                          String localId, String remoteId,
                                          long localAs, long remoteAs) {
        if (localId == null || remoteId == null || localZoned == null || localZoned.addr() == null
            || remoteZoned == null || remoteZoned.addr() == null) {
            return null;
        }
        int ifIdx = findIfIndex(idxMapping, entryName, remoteZoned, localZoned);
        if (ifIdx == 0) {
            return null;
        }

        final InetAddress remoteAddr;
        try {
            remoteAddr = InetAddress.getByAddress(remoteZoned.addr());
        } catch (UnknownHostException e) {
            onEntryError(entryName, "Invalid remote address: " + ByteUtils.byteArrayToString(remoteZoned.addr()));
            return null;
        }
        Long mac = arpTable.isEmpty() ? null : arpTable.get(new ArpKey(ifIdx, remoteAddr));

        InetAddress localAddr;
        try {
            localAddr = InetAddress.getByAddress(localZoned.addr());
        } catch (UnknownHostException ignore) {
            return null;
        }
        return Connection.bgp(ifIdx, localAddr, remoteAddr, localId, remoteId, mac, localAs, remoteAs);
    }

    private int findIfIndex(Map<Integer, IfEntry> idxMapping, String entryName, ZonedInetAddress remoteZoned, 
                            ZonedInetAddress localZoned) {
        int ifIdx = remoteZoned.zoneId();
        if (ifIdx == 0 && localZoned != null) {
            if (localZoned.zoneId() != 0) {
                ifIdx = localZoned.zoneId();
            } else {
                try {
                    ifIdx = findIfIndexByLocalAddr(InetAddress.getByAddress(localZoned.addr()), idxMapping);
                } catch (UnknownHostException e) {
                    onEntryError(entryName, "Invalid local address: " 
                        + ByteUtils.byteArrayToString(localZoned.addr()));
                }
            }
        }
        return ifIdx;
    }

    private int findIfIndexByLocalAddr(InetAddress localAddr, Map<Integer, IfEntry> idxMapping) {
        // idxMapping is a HashMap, so when the same address is configured on several interfaces,
        // which one is returned depends on iteration order.
        for (Map.Entry<Integer, IfEntry> entry : idxMapping.entrySet()) {
            List<IpNetwork> networks = entry.getValue().getNetworks();
            if (networks != null) {
                for (IpNetwork net : networks) {
                    if (localAddr.equals(net.getIpAddress())) {
                        return entry.getKey();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Walks ipNetToPhysicalTable first. The legacy IPv4 and IPV6-MIB tables are walked only for a
     * family that got no coverage from it, and only when worthWalkingFor finds that family
     * plausible. Coverage goes into the instance sets, which this method never clears, so a second
     * call on the same instance starts with the earlier coverage.
     */
    public Map<ArpKey, Long> pollArpTable(Map<Integer, IfEntry> idxMapping, Map<Integer, Integer> portIfIndexMap) {
        // ifIndexes of bridge ports; worthWalkingFor does not treat these as unnumbered routed
        // interfaces.
        Set<Integer> bridgePorts = new HashSet<>(portIfIndexMap.values());
        Map<ArpKey, Long> arpTable = new HashMap<>();

        pollTable(
            "ipNetToPhysicalEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                // The index is ifIndex, address type and length-prefixed address, so at least
                // three components are needed before parseInetAddress is tried.
                if (idx.size() < 3) {
                    return;
                }
                int ifIdx = idx.get(0);
                int addrType = idx.get(1);
                ZonedInetAddress inetAddr = parseInetAddress(idx, addrType, 2);
                if (inetAddr == null) {
                    return;
                }
                InetAddress resolved;
                try {
                    resolved = InetAddress.getByAddress(inetAddr.addr());
                } catch (Exception ignored) {
                    return;
                }
                Integer type = SnmpHelper.getInt32(event.getColumns()[1]);
                if (type != null && type == 5) { // local
                    return;
                }
                // Coverage is recorded before the MAC, type and state filters. An interface whose
                // entries are all invalid or incomplete still counts as covered, so
                // addIpFwdConnection will drop non-learned next hops on it that have no entry.
                coverArp(ifIdx, resolved);
                long mac = SnmpHelper.getValidMac(event.getColumns()[0]);
                if (mac == 0) {
                    return;
                }
                if (type != null && type == 2) { // invalid
                    return;
                }
                Integer state = SnmpHelper.getInt32(event.getColumns()[2]);
                if (state != null && (state == 5 || state == 7)) { // invalid or incomplete
                    return;
                }
                arpTable.put(new ArpKey(ifIdx, resolved), mac);
                // Set only when an entry is stored, so coverage from filtered rows alone leaves
                // arpCovers returning false everywhere.
                arpResolvedAny = true;
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.ipNetToPhysicalPhysAddress,
            SnmpConst.ipNetToPhysicalType,
            SnmpConst.ipNetToPhysicalState);
        // Both families already have coverage, so the legacy tables would add nothing.
        if (!arpV4Interfaces.isEmpty() && !arpV6Interfaces.isEmpty()) {
            return arpTable;
        }

        if (arpV4Interfaces.isEmpty() && worthWalkingFor(idxMapping, bridgePorts, Inet4Address.class)) {
            // legacy IPv4 ARP table, for agents that don't publish IPv4 entries in ipNetToPhysicalTable
            pollTable(
                "ipNetToMediaEntry",
                (entryName, event) -> {
                    OID idx = event.getIndex();
                    // The index is ifIndex followed by the four IPv4 octets.
                    if (idx.size() != 5) {
                        return;
                    }
                    int ifIdx = idx.get(0);
                    byte[] addrBytes = SnmpHelper.oidToByteArray(idx, 1, 4);
                    if (addrBytes == null) {
                        return;
                    }
                    InetAddress resolved;
                    try {
                        resolved = InetAddress.getByAddress(addrBytes);
                    } catch (Exception ignored) {
                        return;
                    }
                    // Unlike the other two tables, no local type is filtered out here, so every
                    // row whose address parses counts as coverage.
                    coverArp(ifIdx, resolved);
                    long mac = SnmpHelper.getValidMac(event.getColumns()[0]);
                    if (mac == 0) {
                        return;
                    }
                    Integer type = SnmpHelper.getInt32(event.getColumns()[1]);
                    if (type != null && type == 2) { // invalid
                        return;
                    }
                    arpTable.put(new ArpKey(ifIdx, resolved), mac);
                    arpResolvedAny = true;
                },
                SnmpHelper.DEFAULT_MAX_REPETITIONS,
                SnmpConst.ipNetToMediaPhysAddress,
                SnmpConst.ipNetToMediaType);
        }

        // legacy IPV6-MIB neighbour cache, for agents that don't publish IPv6 entries in ipNetToPhysicalTable
        if (arpV6Interfaces.isEmpty() && worthWalkingFor(idxMapping, bridgePorts, Inet6Address.class)) {
            pollTable(
                "ipv6NetToMediaEntry",
                (entryName, event) -> {
                    OID idx = event.getIndex();
                    // The index is ifIndex followed by the 16 IPv6 octets.
                    if (idx.size() != 17) {
                        return;
                    }
                    int ifIdx = idx.get(0);
                    byte[] addrBytes = SnmpHelper.oidToByteArray(idx, 1, 16);
                    if (addrBytes == null) {
                        return;
                    }
                    InetAddress resolved;
                    try {
                        resolved = InetAddress.getByAddress(addrBytes);
                    } catch (Exception ignored) {
                        return;
                    }
                    Integer type = SnmpHelper.getInt32(event.getColumns()[1]);
                    if (type != null && type == 4) { // local
                        return;
                    }
                    coverArp(ifIdx, resolved);
                    long mac = SnmpHelper.getValidMac(event.getColumns()[0]);
                    if (mac == 0) {
                        return;
                    }
                    Integer state = SnmpHelper.getInt32(event.getColumns()[2]);
                    if (state != null && (state == 5 || state == 7)) { // 5 = invalid
                        return;
                    }
                    arpTable.put(new ArpKey(ifIdx, resolved), mac);
                    arpResolvedAny = true;
                },
                SnmpHelper.DEFAULT_MAX_REPETITIONS,
                SnmpConst.ipv6NetToMediaPhysAddress,
                SnmpConst.ipv6NetToMediaType,
                SnmpConst.ipv6NetToMediaState);
        }
        return arpTable;
    }

    /**
     * Whether a legacy neighbour table of the given family is worth walking: some interface has an address of that
     * family, an up interface without addresses could be unnumbered, or no interface has any address at all.
     */
    private static boolean worthWalkingFor(Map<Integer, IfEntry> idxMapping, Set<Integer> bridgePorts,
                                           Class<? extends InetAddress> family) {
        // Returns true at the first address of the requested family. Interfaces with addresses
        // only of the other family are passed over. The first up interface without addresses that
        // is neither a bridge port nor of a NEVER_UNNUMBERED type also returns true. Otherwise the
        // result is true only if no interface has any address. Example: only IPv4 addresses, and
        // every address-less interface down, gives false for IPv6.
        boolean anyAddress = false;
        for (IfEntry entry : idxMapping.values()) {
            if (entry.getNetworks() != null && !entry.getNetworks().isEmpty()) {
                for (IpNetwork network : entry.getNetworks()) {
                    if (family.isInstance(network.getIpAddress())) {
                        return true;
                    }
                    anyAddress = true;
                }
                continue;
            }
            if (!entry.isUp() || NEVER_UNNUMBERED.contains(entry.getType())
                    || bridgePorts.contains(entry.getIndex())) {
                continue;
            }
            return true;
        }
        return !anyAddress;
    }

    /**
     * Interface types without addresses that are not taken for unnumbered interfaces.
     */
    private static final Set<Integer> NEVER_UNNUMBERED = Set.of(
        24,  //softwareLoopback
        135, //l2vlan
        128, //docsCableDownstream
        129, //docsCableUpstream
        195,
        196,
        231,
        232
    );

    /**
     * Anything that is not an Inet4Address is counted as IPv6 coverage.
     */
    private void coverArp(int ifIndex, InetAddress resolved) {
        if (resolved instanceof Inet4Address) {
            arpV4Interfaces.add(ifIndex);
        } else {
            arpV6Interfaces.add(ifIndex);
        }
    }

    /**
     * Whether the neighbour tables resolved addresses of this family on the interface; false when no table resolved
     * anything.
     */
    private boolean arpCovers(int ifIndex, InetAddress address) {
        if (!arpResolvedAny) {
            return false;
        }
        return address instanceof Inet4Address
            ? arpV4Interfaces.contains(ifIndex) : arpV6Interfaces.contains(ifIndex);
    }

    /**
     * Walks ifEntry for names, MACs, statuses and types, then the address tables to attach
     * networks to the interfaces kept. Loopback and admin-down interfaces are left out of the map,
     * though admin-down ones still count toward the lowest physical MAC. The device builder's
     * physical MAC is set here, so setDevice must come first.
     */
    public Map<Integer, IfEntry> getInterfaces() {
        final Map<Integer, IfEntry> idxMapping = new HashMap<>();
        // A one-element array, so the row lambda can update the running minimum.
        final long[] lowestPhysicalMac = {0};
        if (log.isTraceEnabled()) {
            log.trace(name + " requesting ifName");
        }

        pollTable(
            "ifEntry",
            (entryName, event) -> {
                OID idx = event.getIndex();
                if (idx.size() == 0) {
                    onEntryError(entryName, "Empty index");
                    return;
                }
                // Loopbacks are skipped before the MAC check, so a loopback MAC can never become
                // the device's physical MAC.
                int ifType = SnmpHelper.getInt32OrZero(event.getColumns()[3]);
                if (ifType == 24) { // softwareLoopback
                    return;
                }
                // This local variable hides the instance field name inside the lambda; it holds
                // the interface name, not the log prefix.
                String name = SnmpHelper.getValue(event.getColumns()[0]);
                long addr = SnmpHelper.getValidMac(event.getColumns()[1]);
                Integer operStatus = SnmpHelper.getInt32(event.getColumns()[2]);
                Integer adminStatus = SnmpHelper.getInt32(event.getColumns()[5]);

                // ifConnectorPresent true(1), or ethernetCsmacd(6), gigabitEthernet(117), ieee8023adLag(161)
                boolean isPhysical = SnmpHelper.getInt32OrZero(event.getColumns()[4]) == 1
                    || ifType == 6 || ifType == 117
                    || ifType == 161;
                // Keeps the numerically lowest valid MAC among physical interfaces, with 0 meaning
                // none seen yet. Example: MACs 0x001122334455 and 0x0011223344AA leave
                // 0x001122334455.
                if (isPhysical && SnmpHelper.isValidMac(addr) && (lowestPhysicalMac[0] == 0 || addr < lowestPhysicalMac[0])) {
                    lowestPhysicalMac[0] = addr;
                }
                if (adminStatus != null && adminStatus == 2) { // down
                    return;
                }
                // A missing status counts as up. Under IF-MIB codes, up(1), testing(3), unknown(4)
                // and dormant(5) count as up, while down(2), notPresent(6) and lowerLayerDown(7)
                // do not.
                boolean up = operStatus == null || operStatus != 2 && operStatus < 6;
                idxMapping.put(idx.get(0), new IfEntry(idx.get(0), name, addr, ifType, isPhysical, up));
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.ifName,
            SnmpConst.ifPhysAddress,
            SnmpConst.ifOperStatus,
            SnmpConst.ifType,
            SnmpConst.ifConnectorPresent,
            SnmpConst.ifAdminStatus);

        // After a complete walk, the lowest MAC is stored even when it is 0. After a partial walk,
        // macMemory decides, and a 0 answer leaves the builder's MAC unchanged.
        if (lastTableComplete) {
            device.physicalMac(lowestPhysicalMac[0]);
        } else if (macMemory != null) {
            // The lowest physical MAC of a partial walk may not be the device's lowest one: use the one an earlier
            // scan remembered for this device when there is one.
            long remembered = macMemory.fillIn(device.getAddress(), lowestPhysicalMac[0]);
            if (remembered != 0) {
                device.physicalMac(remembered);
                if (log.isDebugEnabled()) {
                    log.debug(name + " ifEntry walk was short, identifying the device by the MAC an earlier scan read: "
                        + Long.toHexString(remembered));
                }
            }
        }
        // Without interfaces, no address could be attached, so the address walks are skipped.
        if (idxMapping.isEmpty()) {
            return idxMapping;
        }
        // ipAddressTable first; ipAddrTable and ipv6AddrTable only when it returned nothing.
        int success = pollTable(
            "ipAddressEntry",
            (name, event) -> {
                OID idx = event.getIndex();
                // Type, length and at least four address octets make six components at the least.
                if (idx.size() < 6) {
                    return;
                }
                Integer addrType = SnmpHelper.getInt32(event.getColumns()[1]);
                // A missing type column is accepted; only an explicit value other than unicast(1)
                // drops the row.
                if (addrType != null && addrType != 1) { // unicast
                    return;
                }
                Integer status = SnmpHelper.getInt32(event.getColumns()[3]);
                if (status != null && status != 1 && status != 5) { // preferred or unknown
                    return;
                }
                Integer ifIndex = SnmpHelper.getInt32(event.getColumns()[0]);
                if (ifIndex == null) {
                    return;
                }
                IfEntry entry = idxMapping.get(ifIndex);
                if (entry == null) {
                    return;
                }
                // The address type is index component 0, and the length-prefixed address starts at
                // component 1.
                int type = idx.get(0);
                ZonedInetAddress inetAddr;
                InetAddress ipAddr;
                try {
                    // idx: ipAddressAddrType, ipAddressAddr, ...
                    inetAddr = parseInetAddress(idx, type, 1);
                    if (inetAddr == null) {
                        onEntryError(name, "Unexpected ipAddressAddrType " + idx);
                        return;
                    }
                    ipAddr = InetAddress.getByAddress(inetAddr.addr());
                } catch (Exception e) {
                    onEntryError(name, "Invalid address " + idx + ". Exception: " + e);
                    return;
                }
                // ipAddressPrefix points to an ipAddressPrefixTable row indexed by ifIndex, type, prefix and prefix
                // length; the length is used only when the pointer is long enough and names this row's interface.
                OID prefixRowPointer = SnmpHelper.getOID(event.getColumns()[2]);
                // Component 10 is where the code expects the prefix row's ifIndex. The size check
                // ensures that the address octets plus the ifIndex, type, length and prefix-length
                // components follow. Example: an IPv4 address needs a pointer of at least 18
                // components, and a last component of 24 records /24. Any other pointer records
                // prefix 0.
                if (prefixRowPointer != null && prefixRowPointer.size() >= inetAddr.addr().length + 10 + 4
                    && prefixRowPointer.get(10) == ifIndex) {
                    int prefixLength = prefixRowPointer.get(prefixRowPointer.size() - 1);
                    entry.addNetwork(ipAddr, prefixLength);
                } else {
                    entry.addNetwork(ipAddr, 0);
                }
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.ipAddressIfIndex,
            SnmpConst.ipAddressType,
            SnmpConst.ipAddressPrefix,
            SnmpConst.ipAddressStatus);

        // The legacy tables are walked only when ipAddressTable counted no rows; a table with only
        // filtered rows still suppresses them.
        if (success == 0) {
            pollTable(
                "ipAddrEntry",
                (name, event) -> {
                    // ipAdEntAddr
                    OID idx = event.getIndex();
                    if (idx.size() != 4) {
                        return;
                    }
                    Integer ifIndex = SnmpHelper.getInt32(event.getColumns()[0]);
                    if (ifIndex == null) {
                        return;
                    }
                    IfEntry entry = idxMapping.get(ifIndex);
                    if (entry == null) {
                        return;
                    }
                    InetAddress ipAddr;
                    try {
                        // The four index components are taken as the IPv4 address octets.
                        ipAddr = InetAddress.getByAddress(idx.toByteArray());
                    } catch (UnknownHostException e) {
                        onEntryError(name, "Invalid ipv4 address " + idx);
                        return;
                    }
                    byte[] mask = SnmpHelper.getBytes(event.getColumns()[1]);
                    int prefixLength = 0;
                    // Only a 4-byte mask is converted; a mask that is missing, the wrong size or
                    // not convertible leaves prefix 0.
                    if (mask != null && mask.length == 4) {
                        try {
                            prefixLength = InetAddressUtils.maskToPrefixLength(mask);
                        } catch (Exception e) {
                            onEntryError(name, "Invalid prefix mask: "
                                + ByteUtils.encodeSeparatedByteArray(mask, '.', 10));
                        }
                    }
                    entry.addNetwork(ipAddr, prefixLength);
                },
                SnmpHelper.DEFAULT_MAX_REPETITIONS,
                SnmpConst.ipAdEntIfIndex,
                SnmpConst.ipAdEntNetMask);

            pollTable(
                "ipv6AddrEntry",
                (name, event) -> {
                    OID idx = event.getIndex();
                    // The index is ifIndex followed by the 16 IPv6 octets.
                    if (idx.size() != 17) {
                        return;
                    }
                    int ifIndex = idx.get(0);
                    IfEntry entry = idxMapping.get(ifIndex);
                    if (entry == null) {
                        return;
                    }
                    Integer status = SnmpHelper.getInt32(event.getColumns()[2]);
                    if (status != null && (status == 3 || status == 4)) { // invalid or inaccessible
                        return;
                    }
                    Integer anycastFlag = SnmpHelper.getInt32(event.getColumns()[1]);
                    if (anycastFlag != null && anycastFlag == 1) { // true
                        return;
                    }
                    InetAddress ipAddr = null;
                    try {
                        byte[] addr = SnmpHelper.oidToByteArray(idx, 1, 16);
                        if (addr != null) {
                            ipAddr = InetAddress.getByAddress(addr);
                        }
                    } catch (Exception e) {
                        onEntryError(name, "Invalid ipv6 address " + idx);
                        return;
                    }
                    if (ipAddr != null) {
                        int prefixLength = SnmpHelper.getInt32OrZero(event.getColumns()[0]);
                        entry.addNetwork(ipAddr, prefixLength);
                    }
                },
                SnmpHelper.DEFAULT_MAX_REPETITIONS,
                SnmpConst.ipv6AddrPfxLength,
                SnmpConst.ipv6AddrAnycastFlag,
                SnmpConst.ipv6AddrStatus);
        }
        if (log.isTraceEnabled()) {
            log.trace(name + " ifTable: " + idxMapping.values());
        }
        return idxMapping;
    }

    /**
     * Replaces bridgeFwdByFdb with a new map. When STP polling is on and the base bridge address
     * is known, dot1dStpPortTable first yields neighbouring bridges, and their local ports are
     * excluded from the forwarding-table entries. Then dot1qTpFdbTable is walked if enabled and
     * the VLAN count is within the limit, and dot1dTpFdbTable is walked whenever that gave no
     * rows.
     */
    public Collection<IfMacAddress> getBridgeForwardingAddresses(Map<Integer, Integer> portIfIndexMapping, int numVlans) {
        final Collection<IfMacAddress> addresses = new LinkedHashSet<>();
        bridgeFwdByFdb = new HashMap<>();
        final Set<Integer> stpLocalPorts = new HashSet<>();

        if (stpPolling && device.getBaseBridgeAddress() != 0) {
            pollTable(
                "dot1dStpPortEntry",
                (name, event) -> {
                    OID idx = event.getIndex();
                    if (idx.size() != 1) {
                        onEntryError(name, "Invalid index: " + idx);
                        return;
                    }
                    int localPort = idx.get(0);
                    Integer localIfIndex = portIfIndexMapping.get(localPort);
                    byte[] bridgeId = SnmpHelper.getBytes(event.getColumns()[0]);
                    if (bridgeId == null) {
                        return;
                    }
                    if (bridgeId.length != 8) {
                        onEntryError(name, "Invalid bridgeId: " + ByteUtils.toHexString(bridgeId));
                        return;
                    }
                    // bridgeId: 2 bytes of priority and 6 bytes of MAC
                    long remoteMac = InetAddressUtils.macToLong(Arrays.copyOfRange(bridgeId, 2, bridgeId.length));
                    // A port is recorded only when its designated bridge is another bridge and the
                    // designated port has bits set in the RSTP port mask. The local port then
                    // joins stpLocalPorts, so learned MACs on it are ignored.
                    Integer remotePort = SnmpHelper.getStpRemotePort(event.getColumns()[1]);
                    if (remoteMac != device.getBaseBridgeAddress() && remotePort != null
                        && (remotePort & StpVersion.RSTP.getPortMask()) > 0) {
                        // The entry keeps the designated port number, unlike forwarding-table
                        // entries, which pass null.
                        addresses.add(new IfMacAddress(localIfIndex != null ? localIfIndex : localPort, remoteMac, remotePort));
                        stpLocalPorts.add(localPort);
                    }
                },
                SnmpHelper.DEFAULT_MAX_REPETITIONS,
                SnmpConst.dot1dStpPortDesignatedBridge,
                SnmpConst.dot1dStpPortDesignatedPort);
        }

        int qBridgeEntries = 0;
        if (SnmpHelper.Q_BRIDGE_FDB_TABLE_POLLING_ENABLED && numVlans > 0) {
            if (numVlans <= SnmpHelper.Q_BRIDGE_MAX_VLANS) {
                qBridgeEntries = pollQBridgeFwdTable(addresses, portIfIndexMapping, stpLocalPorts);
            } else {
                log.warn(name + " dot1qNumVlans=" + numVlans + " is greater than " + SnmpHelper.Q_BRIDGE_MAX_VLANS
                    + ", poll dot1dTpFdbTable instead of dot1qTpFdbTable");
            }
        }

        // Also true when the dot1q walk ran but counted no rows, so the dot1d table serves as the
        // fallback.
        if (qBridgeEntries == 0) {
            pollBridgeFwdTable(addresses, portIfIndexMapping, stpLocalPorts);
        }
        
        return addresses;
    }

    private int pollBridgeFwdTable(
        Collection<IfMacAddress> addresses,
        Map<Integer, Integer> portIfIndexMapping,
        Set<Integer> stpLocalPorts
    ) {
        return pollTable(
            "dot1dTpFdbEntry",
            (name, event) -> {
                OID idx = event.getIndex();
                // The index is the six MAC octets. Port 0 and statuses other than learned(3) are
                // ignored, as are ports already attributed to STP neighbours.
                if (idx.size() != 6) {
                    onEntryError(name, "Invalid index: " + idx);
                    return;
                }
                Integer localPort = SnmpHelper.getInt32(event.getColumns()[0]);
                Integer status = SnmpHelper.getInt32(event.getColumns()[1]);
                if (localPort != null && localPort != 0
                    && status != null && status == 3 // learned
                    && !stpLocalPorts.contains(localPort)) {
                    Integer localIfIndex = portIfIndexMapping.get(localPort);
                    // The six index components are taken as the MAC octets.
                    addresses.add(new IfMacAddress(localIfIndex != null ? localIfIndex : localPort,
                        InetAddressUtils.macToLong(idx.toByteArray()), null));
                }
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.dot1dTpFdbPort,
            SnmpConst.dot1dTpFdbStatus);
    }

    private int pollQBridgeFwdTable(
        Collection<IfMacAddress> addresses,
        Map<Integer, Integer> portIfIndexMapping,
        Set<Integer> stpLocalPorts
    ) {
        // dot1qTpFdbEntry[dot1qFdbId, dot1qTpFdbAddress]
        return pollTable(
            "dot1qTpFdbEntry",
            (name, event) -> {
                OID idx = event.getIndex();
                // The index is the FDB ID followed by the six MAC octets, so the MAC starts at
                // component 1.
                if (idx.size() != 7) {
                    onEntryError(name, "Invalid index: " + idx);
                    return;
                }
                Integer localPort = SnmpHelper.getInt32(event.getColumns()[0]);
                Integer status = SnmpHelper.getInt32(event.getColumns()[1]);
                if (localPort != null && localPort != 0
                    && status != null && status == 3 // learned
                    && !stpLocalPorts.contains(localPort)) {
                    byte[] mac = SnmpHelper.oidToByteArray(idx, 1, 6);
                    if (mac == null) {
                        onEntryError(name, "Invalid MAC address in index: " + idx);
                        return;
                    }
                    Integer localIfIndex = portIfIndexMapping.get(localPort);
                    int ifIndex = localIfIndex != null ? localIfIndex : localPort;
                    long macValue = InetAddressUtils.macToLong(mac);
                    addresses.add(new IfMacAddress(ifIndex, macValue, null));
                    // The same MAC is grouped by ifIndex and then by FDB ID (index component 0); a
                    // MAC learned twice under one FDB is stored once.
                    bridgeFwdByFdb.computeIfAbsent(ifIndex, k -> new HashMap<>())
                        .computeIfAbsent(idx.get(0), k -> new LinkedHashSet<>()).add(macValue);
                }
            },
            SnmpHelper.DEFAULT_MAX_REPETITIONS,
            SnmpConst.dot1qTpFdbPort,
            SnmpConst.dot1qTpFdbStatus);
    }

    private static ZonedInetAddress parseInetAddress(OID oid, int type, int pos) {
        byte[] addr = null;
        int zoneId = 0;
        switch (type) {
            case IP_ADDR_TYPE_IPV4:
                if (oid.get(pos) >= 4) {
                    addr = SnmpHelper.oidToByteArray(oid, pos + 1, 4);
                }
                break;
            case IP_ADDR_TYPE_IPV6:
                if (oid.get(pos) >= 16) {
                    addr = SnmpHelper.oidToByteArray(oid, pos + 1, 16);
                }
                break;
            case IP_ADDR_TYPE_IPV4Z:
                if (oid.get(pos) >= 8) {
                    addr = SnmpHelper.oidToByteArray(oid, pos + 1, 4);
                    zoneId = SnmpHelper.getZoneId(oid, pos + 1 + 4);
                }
                break;
            case IP_ADDR_TYPE_IPV6Z:
                if (oid.get(pos) >= 20) {
                    addr = SnmpHelper.oidToByteArray(oid, pos + 1, 16);
                    zoneId = SnmpHelper.getZoneId(oid, pos + 1 + 16);
                }
                break;
        }
        return addr != null ? new ZonedInetAddress(addr, zoneId) : null;
    }

    /**
     * The value's length must match the type exactly; for zoned types, the last four bytes are
     * split off as the zone index. Example: a 20-byte ipv6z value gives the first 16 bytes as the
     * address and the last 4 as the zone. A mismatched length or unknown type gives null.
     */
    private static ZonedInetAddress parseInetAddress(VariableBinding var, int type) {
        byte[] addr = SnmpHelper.getBytes(var);
        if (addr == null) {
            return null;
        }
        switch (type) {
            case IP_ADDR_TYPE_IPV4:
                if (addr.length == 4) {
                    return new ZonedInetAddress(addr, 0);
                }
                break;
            case IP_ADDR_TYPE_IPV4Z:
                if (addr.length == 8) {
                    return new ZonedInetAddress(Arrays.copyOf(addr, 4), SnmpHelper.getZoneId(addr, 4));
                }
                break;
            case IP_ADDR_TYPE_IPV6:
                if (addr.length == 16) {
                    return new ZonedInetAddress(addr, 0);
                }
                break;
            case IP_ADDR_TYPE_IPV6Z:
                if (addr.length == 20) {
                    return new ZonedInetAddress(Arrays.copyOf(addr, 16), SnmpHelper.getZoneId(addr, 16));
                }
                break;
        }
        return null;
    }

    private CidrRoute parseCidrRoute(String entryName, OID idx) {
        int i = 0;
        if (idx.size() <= i) {
            onEntryError(entryName, "Empty index");
            return null;
        }
        int destType = idx.get(i++);
        int destPos = i;
        switch (destType) {
            case IP_ADDR_TYPE_IPV4:
            case IP_ADDR_TYPE_IPV6:
            case IP_ADDR_TYPE_IPV4Z:
            case IP_ADDR_TYPE_IPV6Z:
                if (idx.size() <= i) {
                    onEntryError(entryName, "Truncated inetCidrRouteDest " + idx);
                    return null;
                }
                // Skips the length component and the octets it announces. Example: length 4 at
                // position 1 moves i from 1 to 6, the prefix-length position.
                i += idx.get(i) + 1;

                if (idx.size() <= i) {
                    onEntryError(entryName, "Truncated inetCidrRoutePfxLen " + idx);
                    return null;
                }
                int pfxLen = idx.get(i++);

                InetAddress dest = toInetAddress(parseInetAddress(idx, destType, destPos));
                if (idx.size() <= i) {
                    return new CidrRoute(dest, pfxLen, null);
                }

                int policyLen = idx.get(i++);
                // A policy length of 0 still moves past one component, the same as a policy length
                // of 1.
                i += (policyLen == 0) ? 1 : policyLen;
                if (idx.size() <= i) {
                    return new CidrRoute(dest, pfxLen, null);
                }

                int nextHopType = idx.get(i++);
                // The next hop is decoded from its length component onward, and a zoned type gives
                // a zone index that callers use as an ifIndex fallback.
                return new CidrRoute(dest, pfxLen, parseInetAddress(idx, nextHopType, i));
            default:
                if (log.isTraceEnabled()) {
                    log.trace(name + " ignore inetCidrRouteDestType " + idx);
                }
                return null;
        }
    }

    /**
     * Value-equal key, so every walk for the same interface and group finds the same FhrpRow.
     */
    private record FhrpKey(int ifIndex, int groupId) { }

    /**
     * zoneId is 0 when the address has no zone, and callers take 0 to mean "no interface known".
     */
    private record ZonedInetAddress(byte[] addr, int zoneId) { }
}
