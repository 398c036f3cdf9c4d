package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AssignableFromByteArray;
import org.snmp4j.smi.AssignableFromInteger;
import org.snmp4j.smi.AssignableFromLong;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * SNMP helper utilities
 */
public final class SnmpHelper {

    private static final Log log = LogFactory.getLog(SnmpHelper.class);

    public static int DEFAULT_MAX_REPETITIONS = getSystemIntProperty("snmpGetBulkMaxRepetitions", 20);
    public static int DEFAULT_MAX_REPETITIONS_DP = getSystemIntProperty("snmpGetBulkMaxRepetitionsDP", 10);

    /**
     * Q-Bridge dot1qTpFdbTable polling, disabled by the "snmpDot1qTpFdbTableDisabled" system property.
     */
    public static boolean Q_BRIDGE_FDB_TABLE_POLLING_ENABLED
        = getSystemIntProperty("snmpDot1qTpFdbTableDisabled", 0) == 0;
    public static int Q_BRIDGE_MAX_VLANS = getSystemIntProperty("snmpDot1qMaxVlans", 512);

    /**
     * Like the other *Disabled flags, any positive property value turns polling off. A value of 0,
     * a negative or a non-number falls back to the default 0, which leaves polling on.
     */
    public static boolean IF_STACK_TABLE_POLLING_ENABLED
        = getSystemIntProperty("snmpIfStackTableDisabled", 0) == 0;

    public static boolean LAG_PORT_TABLE_POLLING_ENABLED
        = getSystemIntProperty("snmpLagPortTableDisabled", 0) == 0;

    public static boolean IP_FORWARDING_SUBNETS_VALIDATION_ENABLED
        = getSystemIntProperty("snmpIpForwardingSubnetValidationDisabled", 0) == 0;

    /**
     * Whether to filter addresses that are not in the ARP table.
     */
    public static boolean NEXT_HOP_ARP_VALIDATION_ENABLED
        = getSystemIntProperty("snmpNextHopArpValidationDisabled", 0) == 0;

    /**
     * An option to prevent creating a device with loopback address.
     */
    public static final boolean NO_LOOPBACK = getSystemIntProperty("snmpAllowLoopback", 0) == 0;

    /**
     * Null is never usable. Loopback addresses are rejected unless the snmpAllowLoopback property
     * is set to a positive value.
     */
    public static boolean isUsableAddress(InetAddress addr) {
        return addr != null
            && !addr.isMulticastAddress()
            && !addr.isAnyLocalAddress()
            && !isBroadcast(addr)
            && (!NO_LOOPBACK || !addr.isLoopbackAddress());
    }

    private static boolean isBroadcast(InetAddress addr) {
        if (!(addr instanceof Inet4Address)) {
            return false;
        }
        for (byte b : addr.getAddress()) {
            if (b != (byte) 0xff) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sort SNMP agents by their connection parameters for de-duplication
     */
    public static int compareById(SnmpDevice d1, SnmpDevice d2) {
        // The order is: ID ascending, then fully managed first, not skipped first, higher SNMP
        // version first, higher security level first, advertised management address first, then
        // address. removeDuplicateSnmpAgents keeps the first device of each ID.
        int cmp = Long.compare(d1.getId(), d2.getId());
        if (cmp != 0) {
            return cmp;
        }
        // Swapping d2 and d1 makes this key descending, so true sorts before false.
        cmp = Boolean.compare(d2.isFullyManaged(), d1.isFullyManaged());
        if (cmp != 0) {
            return cmp;
        }
        cmp = Boolean.compare(d1.isSkipped(), d2.isSkipped());
        if (cmp != 0) {
            return cmp;
        }
        cmp = Integer.compare(d2.getSnmpVersion(), d1.getSnmpVersion());
        if (cmp != 0) {
            return cmp;
        }
        cmp = Integer.compare(d2.getSecurityLevel(), d1.getSecurityLevel());
        if (cmp != 0) {
            return cmp;
        }
        cmp = Boolean.compare(d2.isAdvertisedManagementAddress(), d1.isAdvertisedManagementAddress());
        if (cmp != 0) {
            return cmp;
        }
        return InetAddressUtils.compareAddresses(d1.getAddressBytes(), d2.getAddressBytes());
    }

    /**
     * Sort SNMP agents by IP
     */
    public static int compareByAddress(SnmpDevice d1, SnmpDevice d2) {
        // Within one address the order is: valid first, non-LLDP first, higher SNMP version,
        // higher security level. removeDuplicateIPs keeps only the head of each address. Ties
        // return 0, so the stable List.sort keeps their input order.
        int cmp = InetAddressUtils.compareAddresses(d1.getAddressBytes(), d2.getAddressBytes());
        if (cmp != 0) {
            return cmp;
        }
        // first try to keep valid devices
        cmp = Boolean.compare(d2.isValid(), d1.isValid());
        if (cmp != 0) {
            return cmp;
        }
        // first try managed devices (not LLDP neighbors)
        cmp = Boolean.compare(d1.isLldpNeighbor(), d2.isLldpNeighbor());
        if (cmp != 0) {
            return cmp;
        }
        cmp = Integer.compare(d2.getSnmpVersion(), d1.getSnmpVersion());
        if (cmp != 0) {
            return cmp;
        }
        return Integer.compare(d2.getSecurityLevel(), d1.getSecurityLevel());
    }

    /**
     * Sort connections by source port and destination address
     */
    public static int compareConnections(Connection c1, Connection c2) {
        int cmp = Integer.compare(c1.getSrcIfIndex(), c2.getSrcIfIndex());
        if (cmp != 0) {
            return cmp;
        }
        cmp = InetAddressUtils.compareAddresses(c1.getDestAddress().getAddress(), c2.getDestAddress().getAddress());
        if (cmp != 0) {
            return cmp;
        }
        // Ties are broken by enum ordinal, so reordering the Connection type constants changes the
        // sort.
        return Integer.compare(c1.getType().ordinal(), c2.getType().ordinal());
    }

    /**
     * @param devices not null, sorted by ID in place
     * @return devices with no duplicated IDs
     */
    public static List<SnmpDevice> removeDuplicateSnmpAgents(List<SnmpDevice> devices) {
        List<SnmpDevice> res = new ArrayList<>(devices.size());
        // This sorts the caller's list in place. Equal IDs become adjacent, and the preferred
        // device comes first.
        devices.sort(SnmpHelper::compareById);
        SnmpDevice prev = null;
        for (SnmpDevice dev : devices) {
            // Devices without sysObjectID are kept as is.
            if (StringUtils.isEmpty(dev.getSysObjectId())) {
                res.add(dev);
                continue;
            }
            // prev only ever holds devices with a sysObjectID. Skipped devices without one do not
            // break the run of an ID, and each later duplicate is folded into the first one.
            if (prev != null && prev.getId() == dev.getId()) {
                mergeNeighbors(prev, dev);
                continue;
            }
            res.add(dev);
            prev = dev;
        }
        return res;
    }

    /**
     * Add neighbors from the dropped duplicate into the kept device.
     */
    private static void mergeNeighbors(SnmpDevice kept, SnmpDevice dropped) {
        if (CollectionUtils.isEmpty(dropped.getNeighbors())) {
            return;
        }
        // The LinkedHashSet keeps the kept device's connections in their order. It drops incoming
        // ones that are equal to existing ones by Connection.equals.
        Set<Connection> merged = kept.getNeighbors() != null
            ? new LinkedHashSet<>(kept.getNeighbors()) : new LinkedHashSet<>();
        // setNeighbors runs only when something new was added. Otherwise the kept device's
        // collection is left as it was.
        if (merged.addAll(dropped.getNeighbors())) {
            kept.setNeighbors(merged);
        }
    }

    /**
     * @param devices not null
     */
    public static List<SnmpDevice> removeDuplicateIPs(List<SnmpDevice> devices) {
        // This sorts the caller's list in place.
        devices.sort(SnmpHelper::compareByAddress);
        List<SnmpDevice> res = new ArrayList<>(devices.size());
        byte[] addr = null;
        for (SnmpDevice dev : devices) {
            // The sort order puts the preferred device of each address first, so only that one is kept.
            if (!Arrays.equals(dev.getAddressBytes(), addr)) {
                addr = dev.getAddressBytes();
                res.add(dev);
            }
        }
        return res;
    }

    /**
     * Drops devices that follow a fully-managed device with the same IP.
     * Devices following a not fully-managed device with the same IP are kept.
     *
     * @param devices not null, sorted by address
     */
    public static List<SnmpDevice> removeInvalidDuplicateIPs(List<SnmpDevice> devices) {
        // The caller must sort the list so that equal addresses are adjacent. Each device is
        // compared with the first device of its address group, not with the previous device.
        List<SnmpDevice> res = new ArrayList<>(devices.size());
        SnmpDevice mainDev = null;
        for (SnmpDevice dev : devices) {
            if (mainDev != null && Arrays.equals(dev.getAddressBytes(), mainDev.getAddressBytes())) {
                // A fully managed head drops every follower at its address. A head that is not
                // fully managed keeps them all.
                if (!mainDev.isFullyManaged()) {
                    // treat fully-managed device as the valid one
                    res.add(dev);
                }
            } else {
                mainDev = dev;
                res.add(dev);
            }
        }
        return res;
    }

    /**
     * Merges LLDP/CDP neighbor devices sharing a chassis ID or a CDP device ID into a single device,
     * which collects their addresses on a synthetic interface. Neighbors matching a fully-managed device are dropped.
     *
     * @param devices not null
     */
    public static List<SnmpDevice> mergeLldpDuplicates(List<SnmpDevice> devices) {
        // When there are no neighbors, the same list instance comes back unsorted. Otherwise a new
        // list sorted by address is returned.
        if (devices.stream().noneMatch(SnmpDevice::isLldpNeighbor)) {
            return devices;
        }

        Map<String, SnmpDevice> chassisIdMap = new HashMap<>();
        Map<String, SnmpDevice> cdpDevIdMap = new HashMap<>();
        // First add existing, fully managed, devices as main devices (aka "owners").
        devices.stream()
            .filter(SnmpDevice::isFullyManaged)
            .forEach(dev -> {
                if (dev.getLldpChassisId() != null) {
                    // putIfAbsent makes the first fully managed device in list order the owner of
                    // an ID.
                    chassisIdMap.putIfAbsent(dev.getLldpChassisId(), dev);
                }
                if (dev.getCdpDeviceId() != null) {
                    cdpDevIdMap.putIfAbsent(dev.getCdpDeviceId(), dev);
                }
            });

        // Then add the first LLDP/CDP device of each ID as the main device and merge the rest into it.
        devices.stream()
            .filter(SnmpDevice::isLldpNeighbor)
            // sorted by IP address
            .sorted((d1, d2) -> InetAddressUtils.compareAddresses(d1.getAddressBytes(), d2.getAddressBytes()))
            .forEach(dev -> {
                // The stream is sorted by address, so the neighbor with the lowest address becomes
                // the main device of each ID, whatever the input order. The chassis ID is handled
                // before the CDP ID. This lets the CDP step copy addresses already collected on
                // the chassis main device.
                if (dev.getLldpChassisId() != null) {
                    addDeviceOrInterface(dev, dev.getLldpChassisId(), chassisIdMap);
                }
                if (dev.getCdpDeviceId() != null) {
                    addDeviceOrInterface(dev, dev.getCdpDeviceId(), cdpDevIdMap);
                }
            });

        // Remove duplicates
        List<SnmpDevice> result = new ArrayList<>(devices.size());
        // Non-neighbors keep their input order here. The final sort regroups everything by
        // address.
        for (SnmpDevice dev : devices) {
            if (!dev.isLldpNeighbor()) {
                result.add(dev);
            }
        }
        // Owners are fully managed and are already in the result, so only neighbor main devices
        // are added. A neighbor merged into another main device, or into an owner, appears only
        // through the addresses it contributed.
        addLldpDevices(chassisIdMap, result);
        addLldpDevices(cdpDevIdMap, result);
        result.sort(SnmpHelper::compareByAddress);
        return result;
    }

    private static void addLldpDevices(Map<String, SnmpDevice> map, List<SnmpDevice> result) {
        map.values().stream()
            .filter(SnmpDevice::isLldpNeighbor)
            .filter(dev -> result.stream().noneMatch(r -> r == dev))
            .forEach(result::add);
    }

    private static void addDeviceOrInterface(SnmpDevice d, String key, Map<String, SnmpDevice> devices) {
        // If the key is new, d itself becomes the main device. If the owner is fully managed, d is
        // absorbed and nothing is recorded.
        SnmpDevice dev = devices.computeIfAbsent(key, k -> d);
        if (dev.isFullyManaged()) {
            return;
        }
        IfEntry e;
        if (dev.getIfEntries() == null) {
            // first interface, create a synthetic one
            e = buildSyntheticInterface(dev);
            // Map.of is immutable. It always holds key 0, so the put below is never reached for a
            // map created here.
            dev.setIfEntries(Map.of(0, e));
        } else {
            e = dev.getIfEntries().get(0);
            if (e == null) {
                e = buildSyntheticInterface(dev);
                dev.getIfEntries().put(0, e);
            }
        }
        // d's own address goes onto the main device's synthetic interface. When d is the main
        // device, this records its own address.
        addNetworkOnce(e, d.getAddress());
        // Merge the addresses of the other device's synthetic interface.
        if (d != dev && d.getIfEntries() != null) {
            IfEntry syn = d.getIfEntries().get(0);
            if (syn != null && CollectionUtils.isNotEmpty(syn.getNetworks())) {
                for (IpNetwork n : syn.getNetworks()) {
                    addNetworkOnce(e, n.getIpAddress());
                }
            }
        }
    }

    /**
     * This is a linear scan that removes duplicates by InetAddress.equals. Addresses are added
     * with prefix length 0.
     */
    private static void addNetworkOnce(IfEntry e, InetAddress address) {
        if (CollectionUtils.isNotEmpty(e.getNetworks())) {
            for (IpNetwork n : e.getNetworks()) {
                if (n.getIpAddress().equals(address)) {
                    return;
                }
            }
        }
        e.addNetwork(address, 0);
    }

    /**
     * Build a synthetic interface with index 0 for the device.
     */
    static IfEntry buildSyntheticInterface(SnmpDevice dev) {
        // Index 0 is also the key used for the synthetic entry in the ifEntries map.
        return new IfEntry(dev.getId(), 0, null, 0L, 1, true, true);
    }

    /**
     * Build a synthetic interface with index 0.
     */
    static IfEntry buildSyntheticInterface() {
        return new IfEntry(0, null, 0L, 1, true, true);
    }

    /**
     * Sort interface IP networks:
     * - non-loopback addresses first
     * - then non-link-local addresses
     * - then by address
     */
    public static void sortInterfaceIpNetworks(List<SnmpDevice> devices) {
        for (SnmpDevice dev : devices) {
            if (dev.getIfEntries() != null) {
                dev.getIfEntries().forEach((i, e) -> {
                    if (e.getNetworks() != null) {
                        // This sorts each network list in place. Boolean.compare puts false first,
                        // so non-loopback and non-link-local addresses lead.
                        e.getNetworks().sort((n1, n2) -> {
                            InetAddress a1 = n1.getIpAddress(), a2 = n2.getIpAddress();
                            int cmp = Boolean.compare(a1.isLoopbackAddress(), a2.isLoopbackAddress());
                            if (cmp != 0) {
                                return cmp;
                            }
                            cmp = Boolean.compare(a1.isLinkLocalAddress(), a2.isLinkLocalAddress());
                            if (cmp != 0) {
                                return cmp;
                            }
                            return InetAddressUtils.compareAddresses(a1.getAddress(), a2.getAddress());
                        });
                    }
                });
            }
        }
    }

    /**
     * Takes a part of OID, {@code length} sub-identifiers at a position, and converts it to a byte array.
     *
     * @param oid  OID to process
     * @param from position in OID
     * @param length number of sub-identifiers
     * @return bytes, or null if the OID is too short
     */
    public static byte[] oidToByteArray(OID oid, int from, int length) {
        // A null result means the OID is too short. It is never a partial array.
        if (oid.size() < from + length) {
            return null;
        }
        byte[] b = new byte[length];
        int[] value = oid.getValue();
        for (int i = 0; i < length; i++) {
            // Only the low 8 bits of each sub-identifier are kept. For example, sub-identifier 300
            // becomes 44, and 192 becomes the signed byte -64.
            b[i] = (byte) (value[from + i] & 0xff);
        }
        return b;
    }

    /**
     * Calculates SNMP zone ID from the 4 OID sub-identifiers at a position.
     * Values are interpreted as bytes and are composed into a single int value; 0 if the OID is too short.
     */
    public static int getZoneId(OID oid, int from) {
        if (oid.size() < from + 4) {
            return 0;
        }
        return ((oid.get(from) & 0xff) << 24)
            | ((oid.get(from + 1) & 0xff) << 16)
            | ((oid.get(from + 2) & 0xff) << 8)
            | (oid.get(from + 3) & 0xff);
    }

    /**
     * Interprets 4 address bytes at a position as SNMP zone ID; 0 if the address is too short.
     */
    public static int getZoneId(byte[] addr, int from) {
        // addr must not be null. A zone ID of 0 also means the array is too short.
        if (addr.length < from + 4) {
            return 0;
        }
        return ByteUtils.byteArrayToInt(addr, from);
    }

    /**
     * Get SNMP context engine ID of a scoped PDU, otherwise the snmpEngineID variable, as a hex string.
     */
    public static String getEngineId(PDU respPdu) {
        OctetString engineId = null;
        if (respPdu instanceof ScopedPDU) {
            // A scoped PDU with no context engine ID returns null. The snmpEngineID variable is
            // not tried for it.
            engineId = ((ScopedPDU) respPdu).getContextEngineID();
        } else {
            Variable var = respPdu.getVariable(SnmpConstants.snmpEngineID);
            if (var instanceof OctetString) {
                engineId = (OctetString) var;
            }
        }
        return engineId != null ? engineId.toString(16) : null;
    }

    /**
     * Safely get OID from the variable binding.
     */
    public static OID getOID(VariableBinding var) {
        return var != null ? getOID(var.getVariable()) : null;
    }

    /**
     * Safely get OID from the variable.
     */
    public static OID getOID(Variable var) {
        // Null values, such as SNMP exception values like noSuchObject, give null.
        if (var == null || var instanceof Null) {
            return null;
        }
        try {
            // A variable that is not an OID is parsed from its string form. A parse failure is
            // logged and gives null.
            return var instanceof OID ? (OID) var : new OID(var.toString());
        } catch (Exception e) {
            log.warn("OID " + var + " parse failed: " + e);
            return null;
        }
    }

    public static Integer getStpRemotePort(VariableBinding vb) {
        if (vb != null) {
            Variable var = vb.getVariable();
            if (var != null && !(var instanceof Null)) {
                try {
                    if (var instanceof AssignableFromByteArray) {
                        byte[] port = ((AssignableFromByteArray) var).toByteArray();
                        // Only exactly 2 bytes are read, as an unsigned value in 0..65535. Other
                        // lengths give null without a log entry.
                        return port != null && port.length == 2
                            ? ByteUtils.byteArrayToUnsignedShort(port, 0) : null;
                    } else {
                        // If toInt throws for a type, the catch below logs it and the method
                        // returns null.
                        return var.toInt();
                    }
                } catch (Exception e) {
                    log.warn("Expect StpPort OctetString, but actual type is " + var.getClass().getName() + " " + var);
                }
            }
        }
        return null;
    }

    public static Integer getInt32(VariableBinding var) {
        return var != null ? getInt32(var.getVariable()) : null;
    }

    public static Integer getInt32(Variable var) {
        if (var == null || var instanceof Null) {
            return null;
        }
        if (var instanceof AssignableFromInteger || var instanceof AssignableFromLong) {
            return var.toInt();
        }
        if (var instanceof AssignableFromByteArray) {
            byte[] bytes = ((AssignableFromByteArray) var).toByteArray();
            // Arrays shorter than 4 bytes give null instead of a padded value.
            return bytes != null && bytes.length >= 4 ? ByteUtils.byteArrayToInt(bytes) : null;
        } else {
            log.warn("Expect Integer32, but actual type is " + var.getClass().getName() + " " + var);
            return null;
        }
    }

    public static int getInt32OrZero(VariableBinding var) {
        return var != null ? getInt32OrZero(var.getVariable()) : 0;
    }

    public static int getInt32OrZero(Variable var) {
        Integer val = getInt32(var);
        return val != null ? val : 0;
    }

    public static long getUInt32OrZero(VariableBinding var) {
        return var != null ? getUInt32OrZero(var.getVariable()) : 0L;
    }

    public static long getUInt32OrZero(Variable var) {
        if (var == null || var instanceof Null) {
            return 0L;
        }
        if (var instanceof AssignableFromLong) {
            // Only the low 32 bits are kept. For example, 0x1_0000_0005 gives 5.
            return var.toLong() & 0xffffffffL;
        }
        if (var instanceof AssignableFromInteger) {
            // The signed int is widened without sign extension. For example, -1 gives 4294967295.
            return Integer.toUnsignedLong(var.toInt());
        }
        if (var instanceof AssignableFromByteArray) {
            byte[] bytes = ((AssignableFromByteArray) var).toByteArray();
            // A result of 0 also stands for absent, Null, too short or unsupported input.
            return bytes != null && bytes.length >= 4 ? Integer.toUnsignedLong(ByteUtils.byteArrayToInt(bytes)) : 0L;
        } else {
            log.warn("Expect Unsigned32, but actual type is " + var.getClass().getName() + " " + var);
            return 0L;
        }
    }

    /**
     * Safely extract bytes from a SNMP variable binding.
     */
    public static byte[] getBytes(VariableBinding var) {
        return var != null ? getBytes(var.getVariable()) : null;
    }

    /**
     * Safely extract bytes from a SNMP variable, if it can be represented as a byte array.
     */
    public static byte[] getBytes(Variable var) {
        // instanceof is false for null, so a null variable gives null.
        return var instanceof AssignableFromByteArray ? ((AssignableFromByteArray) var).toByteArray() : null;
    }

    public static long getValidMac(VariableBinding var) {
        byte[] macBytes = getBytes(var);
        // Only exactly 6 bytes are accepted. A result of 0 means there is no usable MAC.
        if (macBytes == null || macBytes.length != 6) {
            return 0;
        }
        long mac = InetAddressUtils.macToLong(macBytes);
        return isValidMac(mac) ? mac : 0;
    }

    /**
     * Values treated as "no MAC address":
     * <ul>
     *     <li>0 value</li>
     *     <li>all FF's max value</li>
     * </ul>
     */
    public static boolean isValidMac(long mac) {
        // 0xffff_ffff_ffffL is all 48 bits set, that is FF:FF:FF:FF:FF:FF.
        return mac != 0 && mac != 0xffff_ffff_ffffL;
    }

    /**
     * @return router ID as an unsigned integer
     */
    public static int getOspfRouterId(Variable var) {
        return getInt32OrZero(var);
    }

    /**
     * @param routerId - OSPF router ID as an unsigned integer
     * @return router ID as an IP string
     */
    public static String ospfRouterIdToString(int routerId) {
        return routerId != 0 ? InetAddressUtils.ip4ToString(routerId) : null;
    }

    public static String getBgpIdAsString(VariableBinding var) {
        return var != null ? getBgpIdAsString(var.getVariable()) : null;
    }

    public static String getBgpIdAsString(Variable var) {
        int bgpId = getInt32OrZero(var);
        return bgpId != 0 ? InetAddressUtils.ip4ToString(bgpId) : null;
    }

    public static String getHexString(VariableBinding var) {
        return var != null ? getHexString(var.getVariable()) : null;
    }

    public static String getHexString(Variable var) {
        byte[] arr = getBytes(var);
        // An empty array gives null, not an empty string.
        return arr != null && arr.length > 0 ? ByteUtils.byteArrayToString(arr) : null;
    }

    /**
     * Safely extract capabilities bit map as an integer.
     * @return capabilities or -1 if not present, or on error
     */
    public static int getCapabilities(VariableBinding var) {
        return var != null ? getCapabilities(var.getVariable()) : -1;
    }

    /**
     * Safely extract capabilities bit map as an integer.
     * @return capabilities or -1 if not present, or on error
     */
    public static int getCapabilities(Variable var) {
        if (var == null) {
            return -1;
        }
        try {
            if (var instanceof OctetString) {
                // Only the first octet is used. An empty OctetString throws here, and the catch
                // turns that into -1.
                return Byte.toUnsignedInt(((OctetString) var).get(0));
            } else if (var instanceof Null) {
                // simply no capabilities
                return -1;
            } else {
                return var.toInt();
            }
        } catch (Exception e) {
            log.warn("Unexpected LldpSystemCapabilitiesMap: " + var.getClass().getName() + " " + var);
            return -1;
        }
    }

    public static String getValue(PDU respPdu, OID oid) {
        // The PDU must not be null. A missing OID gives a null variable and therefore null.
        return getValue(respPdu.getVariable(oid));
    }

    public static String getValue(VariableBinding varBnd) {
        return varBnd != null ? getValue(varBnd.getVariable()) : null;
    }

    /**
     * Returns the trimmed value as a String, or null if absent or blank.
     */
    public static String getValue(Variable var) {
        return var != null && !(var instanceof Null) ? StringUtils.trimToNull(var.toString()) : null;
    }

    public static int getSystemIntProperty(String name, int defaultValue) {
        String prop = System.getProperty(name);
        if (prop != null) {
            try {
                int val = Integer.parseInt(prop);
                // Zero and negatives are rejected with a warning, so 0 can never be set through a
                // property. The *Disabled flags depend on this: only positive values disable.
                if (val <= 0) {
                    log.warn("Property " + name + " must be greater than 0, ignored: " + prop + "; using " + defaultValue);
                    return defaultValue;
                }
                log.info(name + "=" + val);
                return val;
            } catch (NumberFormatException e) {
                log.error("Invalid property " + name + ": " + prop);
            }
        }
        return defaultValue;
    }

    /**
     * Value for a property in the range 0..100.
     */
    public static int getSystemPercentProperty(String name, int defaultValue) {
        String prop = System.getProperty(name);
        if (prop != null) {
            try {
                int val = Integer.parseInt(prop);
                // The range is inclusive, so both 0 and 100 are accepted.
                if (val < 0 || val > 100) {
                    log.warn("Property " + name + " must be a percentage in 0..100, ignored: " + prop + "; using " + defaultValue);
                    return defaultValue;
                }
                log.info(name + "=" + val);
                return val;
            } catch (NumberFormatException e) {
                log.error("Invalid property " + name + ": " + prop);
            }
        }
        return defaultValue;
    }

    /**
     * Value for a property, if not empty.
     */
    public static String getSystemProperty(String name, String defaultValue) {
        String prop = System.getProperty(name);
        // An empty property value counts as unset.
        if (StringUtils.isNotEmpty(prop)) {
            log.info(name + "=" + prop);
            return prop;
        }
        return defaultValue;
    }

    /**
     * Canonical subnet key "network/prefix": all addresses of the same subnet map to the same key.
     * Used by {@link Subnet#key()}.
     */
    public static String subnetKey(byte[] address, int prefixLength) {
        byte[] network = InetAddressUtils.applyPrefix(address, prefixLength);
        try {
            return InetAddresses.toAddrString(InetAddress.getByAddress(network)) + "/" + prefixLength;
        } catch (UnknownHostException e) {
            // getByAddress throws only for an array length that is neither 4 nor 16, so it is
            // rethrown as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
