/*
 * Holds what was learned by polling one network device over SNMP: its addresses, system-group
 * strings, protocol identifiers, a capability bitmask, and optional per-port, bridging and routing
 * tables. A nested Builder gathers values while polling runs, derives capability bits from
 * sysServices and ipForwarding, and can export its values as a string property map or as typed
 * expression variables before build() is called. build() insists on an address; the constructor
 * then copies the builder's fields, passes the assembled instance to DeviceIdentity.computeId, and
 * writes the resulting id into every interface entry. After construction, expIp, neighbors,
 * interface entries, terminated subnets, tier and the advertised-management flag can still change,
 * and replacing the interface entries clears the terminated subnets.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.snmp.expr.IExprValue;
import com.lanvovel.updater.agent.snmp.expr.LongValue;
import com.lanvovel.updater.agent.snmp.expr.StringValue;

import java.net.InetAddress;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class SnmpDevice {

    /**
     * Sentinel for "capabilities never learned": addCapability replaces it instead of OR-ing into
     * it, buildCapabilities renders it as an empty string, and Builder.isSuccess treats any other
     * value as evidence of a successful poll.
     */
    public static final int UNKNOWN_CAPABILITIES = -1;
    /**
     * Zero means "unknown" for these four; the Builder constructor also reuses UNKNOWN_IF_INDEX as
     * the default for its interface, port, VLAN and route counts.
     */
    public static final int UNKNOWN_SYS_SERVICES = 0;
    public static final int UNKNOWN_IP_FORWARDING = 0;
    public static final int UNKNOWN_PEN = 0;
    public static final int UNKNOWN_IF_INDEX = 0;

    /**
     * Assigned once in the constructor from DeviceIdentity.computeId and copied into each IfEntry,
     * both at construction and in setIfEntries.
     */
    private final long id;

    /**
     * The only address that can be reassigned; it starts as the builder's expIp, or as address
     * when the builder had none.
     */
    private InetAddress expIp;
    private final InetAddress address;

    /**
     * MAC packed into a long by the builder; 0 when the builder was given no 6-byte array.
     */
    private final long baseBridgeAddress;
    private final String lldpChassisId;
    private final String cdpDeviceId;

    private final int port;
    private final String credentials;
    private final String group;
    private final String type;

    private final String engineId;
    private final String sysDescr;
    private final String sysObjectId;
    private final String sysName;
    private final String sysLocation;
    private final int sysServices;
    private final int pen;
    private final int snmpVersion;
    private final int securityLevel;

    private final String errorMessage;
    private final boolean lldpNeighbor;
    /**
     * Snapshot of Builder.isSuccess taken at construction; it does not follow later changes.
     */
    private final boolean hasSysInfo;
    private final boolean skipped;
    private final StpVersion stpVersion;

    /**
     * Bitmask of Capability masks, or UNKNOWN_CAPABILITIES when nothing set it.
     */
    private final int capabilities;

    // Optional additional data
    private final long lowestPhysicalMac;
    private final String ospfRouterId;
    private final Collection<IfMacAddress> bridgeFwdAddresses;
    /**
     * Nested integer-keyed map of long sets; may be null here, but getBridgeFwdByFdb never returns
     * null.
     */
    private final Map<Integer, Map<Integer, Set<Long>>> bridgeFwdByFdb;
    private final Map<Integer, Integer> portIfIndexMap;
    private final Map<Integer, Set<Integer>> ifStackHigherLayers;
    private final Map<Integer, LagPort> lagPorts;
    private final Map<Integer, EdgePortState> edgePorts;
    private final List<FhrpGroup> fhrpGroups;
    private final List<LocalSubnet> localSubnets;
    private final List<RemoteRoute> remoteRoutes;

    private Set<Connection> neighbors;
    private Map<Integer, IfEntry> ifEntries;
    private boolean advertisedManagementAddress;
    /**
     * Filled in from outside through setTerminatedSubnets and reset to null whenever setIfEntries
     * installs a new interface map.
     */
    private NavigableMap<String, Subnet> terminatedSubnets;
    /**
     * tier and tierSource change together through setTier, which keeps tierSource null whenever
     * tier is null.
     */
    private DeviceTier tier;
    private TierSource tierSource;
    /**
     * Raw bytes of address, captured once in the constructor.
     */
    private final byte[] addressBytes;



    /**
     * Field order matters: every field, including addressBytes, is assigned before computeId
     * receives this, and the id must exist before it is stamped onto the interface entries. The
     * constructor is public, but it needs a non-null bld.address, which build() checks.
     */
    public SnmpDevice(Builder bld) {
        // A missing expected IP falls back to the polled address, so expIp is non-null right after
        // construction.
        this.expIp = bld.expIp == null ? bld.address : bld.expIp;
        this.address = bld.address;
        this.baseBridgeAddress = bld.baseBridgeAddress;
        this.lldpChassisId = bld.lldpChassisId;
        this.cdpDeviceId = bld.cdpDeviceId;
        this.port = bld.port;
        this.credentials = bld.credentials;
        // Stores the joined, length-capped text from Builder.getGroup, not the builder's set.
        this.group = bld.getGroup();
        this.type = bld.type;
        this.engineId = bld.engineId;
        this.sysDescr = bld.sysDescr;
        this.sysObjectId = bld.sysObjectId;
        this.sysName = bld.sysName;
        this.sysLocation = bld.sysLocation;
        this.sysServices = bld.sysServices;
        this.stpVersion = bld.stpVersion;
        this.pen = bld.pen;
        this.capabilities = bld.capabilities;
        this.snmpVersion = bld.snmpVersion;
        this.securityLevel = bld.securityLevel;
        this.errorMessage = bld.errorMessage;
        this.lldpNeighbor = bld.lldpNeighbor;
        // Judges success from the builder at this moment, before any later edits.
        this.hasSysInfo = bld.isSuccess();
        this.skipped = bld.skip;
        this.lowestPhysicalMac = bld.lowestPhysicalMac;
        this.ospfRouterId = bld.ospfRouterId;
        this.bridgeFwdAddresses = bld.bridgeFwdAddresses;
        this.bridgeFwdByFdb = bld.bridgeFwdByFdb;
        this.portIfIndexMap = bld.portIfIndexMap;
        this.ifStackHigherLayers = bld.ifStackHigherLayers;
        this.lagPorts = bld.lagPorts;
        this.edgePorts = bld.edgePorts;
        this.fhrpGroups = bld.fhrpGroups;
        this.localSubnets = bld.localSubnets;
        this.remoteRoutes = bld.remoteRoutes;
        this.neighbors = bld.neighbors;
        this.ifEntries = bld.ifEntries;
        // Dereferences address, so it fails for a null address; build() rules that case out first.
        this.addressBytes = address.getAddress();
        // Runs after every other field is set, because computeId is handed this whole instance.
        this.id = DeviceIdentity.computeId(this);
        // Writes the new id into each interface entry so the entries point back to this device.
        if (this.ifEntries != null)
            for (IfEntry e : this.ifEntries.values())
                e.setDeviceId(this.id);
    }

    public long getId() {
        return id;
    }

    public InetAddress getExpIp() {
        return expIp;
    }

    public void setExpIp(InetAddress expIp) {
        this.expIp = expIp;
    }

    public InetAddress getAddress() {
        return address;
    }

    public long getBaseBridgeAddress() {
        return baseBridgeAddress;
    }

    public String getLldpChassisId() {
        return lldpChassisId;
    }

    public String getCdpDeviceId() {
        return cdpDeviceId;
    }

    public int getPort() {
        return port;
    }

    public String getCredentials() {
        return credentials;
    }

    public String getGroup() {
        return group;
    }

    public String getType() {
        return type;
    }

    public String getEngineId() {
        return engineId;
    }

    public String getSysDescr() {
        return sysDescr;
    }

    public String getSysObjectId() {
        return sysObjectId;
    }

    public String getSysName() {
        return sysName;
    }

    public String getSysLocation() {
        return sysLocation;
    }

    public int getSysServices() {
        return sysServices;
    }

    public StpVersion getStpVersion() {
        return stpVersion;
    }

    public int getPen() {
        return pen;
    }

    public int getCapabilities() {
        return capabilities;
    }

    public int getSnmpVersion() {
        return snmpVersion;
    }

    public int getSecurityLevel() {
        return securityLevel;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * A device counts as valid only when no error message was recorded; any non-null message, even
     * an empty one, makes it invalid.
     */
    public boolean isValid() {
        return (errorMessage == null);
    }

    public boolean isLldpNeighbor() {
        return lldpNeighbor;
    }

    public boolean hasSysInfo() {
        return hasSysInfo;
    }

    public boolean isSkipped() {
        return skipped;
    }

    /**
     * Fully managed means polled without error and not merely known as an LLDP neighbor; getStatus
     * builds on this.
     */
    public boolean isFullyManaged() {
        return (isValid() && !isLldpNeighbor());
    }

    /**
     * Returns the array held by this instance rather than a copy, so a caller's writes show up in
     * later calls.
     */
    public byte[] getAddressBytes() {
        return addressBytes;
    }

    public long getLowestPhysicalMac() {
        return lowestPhysicalMac;
    }

    public String getOspfRouterId() {
        return ospfRouterId;
    }

    public boolean isAdvertisedManagementAddress() {
        return advertisedManagementAddress;
    }

    public void setAdvertisedManagementAddress(boolean advertisedManagementAddress) {
        this.advertisedManagementAddress = advertisedManagementAddress;
    }

    public Set<Connection> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(Set<Connection> neighbors) {
        this.neighbors = neighbors;
    }

    public Collection<IfMacAddress> getBridgeFwdAddresses() {
        return bridgeFwdAddresses;
    }

    /**
     * Substitutes an immutable empty map for null, so callers can iterate without a null check.
     */
    public Map<Integer, Map<Integer, Set<Long>>> getBridgeFwdByFdb() {
        return bridgeFwdByFdb != null ? bridgeFwdByFdb : Map.of();
    }

    public Map<Integer, IfEntry> getIfEntries() {
        return ifEntries;
    }

    /**
     * Clears terminatedSubnets because they were set for the previous interface map, then writes
     * this device's id into each new entry, as the constructor does.
     */
    public void setIfEntries(Map<Integer, IfEntry> ifEntries) {
        this.ifEntries = ifEntries;
        this.terminatedSubnets = null;
        if (this.ifEntries != null)
            for (IfEntry e : this.ifEntries.values())
                e.setDeviceId(this.id);
    }

    public Map<Integer, Integer> getPortIfIndexMap() {
        return portIfIndexMap;
    }

    public Map<Integer, Set<Integer>> getIfStackHigherLayers() {
        return ifStackHigherLayers;
    }

    public Map<Integer, LagPort> getLagPorts() {
        return lagPorts;
    }

    public Map<Integer, EdgePortState> getEdgePorts() {
        return edgePorts;
    }

    public List<FhrpGroup> getFhrpGroups() {
        return fhrpGroups;
    }

    public List<LocalSubnet> getLocalSubnets() {
        return localSubnets;
    }

    public NavigableMap<String, Subnet> getTerminatedSubnets() {
        return terminatedSubnets;
    }

    public void setTerminatedSubnets(NavigableMap<String, Subnet> terminatedSubnets) {
        this.terminatedSubnets = terminatedSubnets;
    }

    public List<RemoteRoute> getRemoteRoutes() {
        return remoteRoutes;
    }

    public DeviceTier getTier() { return tier; }

    public TierSource getTierSource() { return tierSource; }

    /**
     * A null tier also clears tierSource, whatever source is passed, so a source never outlives
     * its tier.
     */
    public void setTier(DeviceTier tier, TierSource source) {
        this.tier = tier;
        this.tierSource = (tier != null) ? source : null;
    }

    public String getTierValue() { return DeviceTier.toValue(tier); }

    /**
     * Three outcomes: valid and not an LLDP neighbor gives "Up", valid but only an LLDP neighbor
     * gives "Unknown", and any error message gives "Unresponsive".
     */
    public String getStatus() {
        return isFullyManaged() ? "Up" : (isValid() ? "Unknown" : "Unresponsive");
    }

    /**
     * OR-ing a mask into -1 would leave every bit set, so the unknown sentinel is replaced by the
     * mask instead. Example: from -1, adding mask 4 gives 4; from 2, adding 4 gives 2 | 4 = 6.
     */
    private static int addCapability(int capabilities, int cap) {
        if (capabilities != SnmpDevice.UNKNOWN_CAPABILITIES)
            capabilities |= cap;
        else
            capabilities = cap;
        return capabilities;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("SnmpDevice{")
            .append("id=").append(Long.toHexString(this.id))
            .append(", expIp=").append(InetAddresses.toAddrString(this.expIp))
            .append(", address=").append(InetAddresses.toAddrString(this.address))
            .append(", bridgeAddr=").append(Long.toHexString(this.baseBridgeAddress))
            .append(this.cdpDeviceId != null ? ", cdpDeviceId="+this.cdpDeviceId : "")
            .append(this.lldpChassisId != null ? ", lldpChassisId="+this.lldpChassisId : "")
            .append(", port=").append(this.port)
            .append(", credentials=\"").append(this.credentials).append("\"")
            .append(", group=\"").append(StringUtils.defaultString(this.group)).append("\"")
            .append(", type=\"").append(StringUtils.defaultString(this.type)).append("\"")
            .append(", engineId=").append(StringUtils.defaultString(this.engineId))
            .append(", sysDescr=\"").append(this.sysDescr).append("\"")
            .append(", sysObjectId=").append(this.sysObjectId)
            .append(", sysName=\"").append(StringUtils.defaultString(this.sysName)).append("\"")
            .append(", sysLocation=\"").append(StringUtils.defaultString(this.sysLocation)).append("\"")
            .append(", sysServices=").append(this.sysServices)
            .append(", stpVersion=").append(this.stpVersion.getVersion())
            .append(", capabilities=").append(this.capabilities)
            .append(", snmpVersion=").append(this.snmpVersion)
            .append(", secLevel=").append(this.securityLevel)
            .append(", errMsg=\"").append(StringUtils.defaultString(this.errorMessage)).append("\"")
            .append(", lldpNeighbor=").append(this.lldpNeighbor)
            .append(this.ospfRouterId != null ? ", ospfRouterId="+this.ospfRouterId : "")
            .append(this.tier != null ? ", tier=" + this.getTierValue()
                + ", tierSource=" + this.tierSource : "")
            .append("}");

        return str.toString();
    }

    /**
     * Renders this device's capability bitmask through the same formatter the builder's exports
     * use.
     */
    public String buildCapabilitiesString() {
        return buildCapabilities(this.capabilities);
    }

    /**
     * Walks Capability.values() in declaration order and joins, with commas, the names of those
     * whose check accepts the mask; the unknown sentinel yields "" instead of being tested against
     * each capability.
     */
    private static String buildCapabilities(int capabilities) {
        if (capabilities == SnmpDevice.UNKNOWN_CAPABILITIES)
            return "";

        StringBuilder buf = new StringBuilder();
        for (Capability c: Capability.values()) {
            if (c.check(capabilities)) {
                // A comma goes before every name except the first, so the result has no leading or
                // trailing separator.
                if (buf.length() > 0)
                    buf.append(',');
                buf.append(c.getName());
            }
        }
        return buf.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Snmp device builder.
     */
    public static class Builder {
        private InetAddress expIp;
        private InetAddress address;
        private long baseBridgeAddress;
        private String lldpChassisId;
        private String cdpDeviceId;
        private int port;
        private String credentials;
        /**
         * Insertion-ordered set, so getGroup joins groups in the order they were added and ignores
         * repeats.
         */
        private Set<String> group;
        private String type;
        private String engineId;
        private String sysDescr;
        private String sysObjectId;
        private String sysName;
        private String sysLocation;
        private int sysServices;
        /**
         * These six counts live only on the builder; they reach the outside through the getters,
         * buildPropertiesMap and buildExprVariables, not through SnmpDevice.
         */
        private int ifNumber;
        private int dot1dBaseNumPorts;
        private int dot1qNumVlans;
        private int inetCidrRouteNumber;
        private int ipCidrRouteNumber;
        private int ipv6RouteNumber;
        private int ipForwarding;
        private StpVersion stpVersion;
        private int pen;
        private int capabilities;
        private int snmpVersion;
        private int securityLevel;
        private String errorMessage;
        private boolean lldpNeighbor;
        private boolean skip;
        private long lowestPhysicalMac;
        private String ospfRouterId;
        private Collection<IfMacAddress> bridgeFwdAddresses;
        private Map<Integer, Map<Integer, Set<Long>>> bridgeFwdByFdb;
        private Map<Integer, Integer> portIfIndexMap;
        private Map<Integer, Set<Integer>> ifStackHigherLayers;
        private Map<Integer, LagPort> lagPorts;
        private Map<Integer, EdgePortState> edgePorts;
        private List<FhrpGroup> fhrpGroups;
        private List<LocalSubnet> localSubnets;
        private List<RemoteRoute> remoteRoutes;
        private Set<Connection> neighbors;
        private Map<Integer, IfEntry> ifEntries;

        /**
         * Starts every count and identifier at its "unknown" sentinel, STP at StpVersion.UNKNOWN
         * and capabilities at -1, so derived capability bits replace the sentinel rather than
         * merge into it.
         */
        public Builder() {
            this.sysServices = SnmpDevice.UNKNOWN_SYS_SERVICES;
            this.ifNumber = SnmpDevice.UNKNOWN_IF_INDEX;
            this.dot1dBaseNumPorts = SnmpDevice.UNKNOWN_IF_INDEX;
            this.dot1qNumVlans = SnmpDevice.UNKNOWN_IF_INDEX;
            this.inetCidrRouteNumber = SnmpDevice.UNKNOWN_IF_INDEX;
            this.ipCidrRouteNumber = SnmpDevice.UNKNOWN_IF_INDEX;
            this.ipv6RouteNumber = SnmpDevice.UNKNOWN_IF_INDEX;
            this.ipForwarding = SnmpDevice.UNKNOWN_IP_FORWARDING;
            this.stpVersion = StpVersion.UNKNOWN;
            this.pen = SnmpDevice.UNKNOWN_PEN;
            this.capabilities = SnmpDevice.UNKNOWN_CAPABILITIES;
        }

        public InetAddress getAddress() {
            return address;
        }

        public int getPen() {
            return pen;
        }

        // Joins the groups with ';', stopping before the result would exceed 64 characters
        public String getGroup() {
            // No group was ever set, so the built device's group is null rather than empty.
            if (this.group == null)
                return null;

            StringBuilder buf = new StringBuilder();
            for (String gr : this.group) {
                // The first group is always taken whole; it is already capped at 64 characters by
                // group or addGroup.
                if (buf.length() == 0) {
                    buf.append(gr);
                    continue;
                }
                // Stops at the first group that does not fit and does not try later, shorter ones.
                // Example: a 60-character first group and a 5-character second need 60 + 1 + 5 =
                // 66 > 64, so only the first is returned.
                if (buf.length() + ";".length() + gr.length() > 64)
                    break;
                buf.append(";").append(gr);
            }
            return buf.toString();
        }

        public String getSysName() {
            return sysName;
        }

        public String getType() {
            return type;
        }

        public boolean skip() {
            return skip;
        }

        public int getIfNumber() {
            return ifNumber;
        }

        public int getDot1dBaseNumPorts() {
            return dot1dBaseNumPorts;
        }

        public int getDot1qNumVlans() {
            return dot1qNumVlans;
        }

        public int getInetCidrRouteNumber() {
            return inetCidrRouteNumber;
        }

        public int getIpCidrRouteNumber() {
            return ipCidrRouteNumber;
        }

        public int getIpv6RouteNumber() {
            return ipv6RouteNumber;
        }

        public Builder expIp(InetAddress address) {
            this.expIp = address;
            return this;
        }

        public Builder address(InetAddress address) {
            this.address = address;
            return this;
        }

        public Builder baseBridgeAddress(byte[] address) {
            // Only a 6-byte array is converted to a long; null or any other length stores 0.
            this.baseBridgeAddress = (address != null && address.length == 6)
                ? InetAddressUtils.macToLong(address) : 0L;
            return this;
        }

        public Builder lldpChassisId(String chassisId) {
            this.lldpChassisId = chassisId;
            return this;
        }

        public Builder cdpDeviceId(String cdpDeviceId) {
            this.cdpDeviceId = cdpDeviceId;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder credentials(String credentials) {
            this.credentials = credentials;
            return this;
        }

        /**
         * Replaces any groups added earlier with a fresh set holding just this one, cut by
         * StringUtils.abbreviate to at most 64 characters; null clears all groups.
         */
        public Builder group(String group) {
            if (group != null) {
                this.group = new LinkedHashSet<>();
                this.group.add(StringUtils.abbreviate(group, 64));
            } else {
                this.group = null;
            }
            return this;
        }

        /**
         * Null is ignored; otherwise the abbreviated group is appended to the existing set, where
         * a duplicate is dropped, or starts a new set through group.
         */
        public Builder addGroup(String gr) {
            if (gr == null) return this;
            if (this.group != null) {
                this.group.add(StringUtils.abbreviate(gr, 64));
                return this;
            }
            return group(gr);
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder engineId(String engineId) {
            this.engineId = engineId;
            return this;
        }

        public Builder sysDescr(String sysDescr) {
            this.sysDescr = sysDescr;
            return this;
        }

        public Builder sysObjectId(String sysObjectId) {
            this.sysObjectId = sysObjectId;
            return this;
        }

        public Builder sysName(String sysName) {
            this.sysName = sysName;
            return this;
        }

        public Builder sysLocation(String sysLocation) {
            this.sysLocation = sysLocation;
            return this;
        }

        /**
         * Sets sysServices without deriving any capability bits, unlike
         * sysServicesAndCapabilities.
         */
        private Builder sysServices(int sysServices) {
            this.sysServices = sysServices;
            return this;
        }

        /**
         * Null leaves both sysServices and capabilities as they were. Otherwise bits 1, 2 and 4
         * map to REPEATER, BRIDGE and ROUTER. Example: 6 (binary 110) adds BRIDGE and ROUTER but
         * not REPEATER.
         */
        public Builder sysServicesAndCapabilities(Integer sysServices) {
            if (sysServices == null)
                return this;

            this.sysServices = sysServices;
            // Derive capabilities from the sysServices layer bits
            if ((this.sysServices & 1) == 1)
                addCapability(Capability.REPEATER);

            if ((this.sysServices & 2) == 2)
                addCapability(Capability.BRIDGE);

            if ((this.sysServices & 4) == 4)
                addCapability(Capability.ROUTER);

            return this;
        }

        /**
         * Only the value 1 adds ROUTER; other values are stored without changing capabilities, and
         * null changes nothing. Adding ROUTER a second time leaves the bitmask unchanged because
         * it is OR-ed in.
         */
        public Builder ipForwarding(Integer ipForwarding) {
            if (ipForwarding != null) {
                this.ipForwarding = ipForwarding;
                if (this.ipForwarding == 1)
                    addCapability(Capability.ROUTER);
            }

            return this;
        }

        public Builder stpVersion(StpVersion stpVersion) {
            // Null maps to StpVersion.UNKNOWN, so this setter never leaves stpVersion null.
            this.stpVersion = stpVersion != null ? stpVersion : StpVersion.UNKNOWN;
            return this;
        }

        public Builder stpVersion(Integer stpVersion) {
            // Looks the number up through StpVersion.getByVersion; null maps to UNKNOWN.
            this.stpVersion = (stpVersion != null)
                ? StpVersion.getByVersion(stpVersion.intValue())
                : StpVersion.UNKNOWN;
            return this;
        }

        public Builder ifNumber(int ifNumber) {
            this.ifNumber = ifNumber;
            return this;
        }

        public Builder dot1dBaseNumPorts(int dot1dBaseNumPorts) {
            this.dot1dBaseNumPorts = dot1dBaseNumPorts;
            return this;
        }

        public Builder dot1qNumVlans(int dot1qNumVlans) {
            this.dot1qNumVlans = dot1qNumVlans;
            return this;
        }

        public Builder inetCidrRouteNumber(int inetCidrRouteNumber) {
            this.inetCidrRouteNumber = inetCidrRouteNumber;
            return this;
        }

        public Builder ipCidrRouteNumber(int ipCidrRouteNumber) {
            this.ipCidrRouteNumber = ipCidrRouteNumber;
            return this;
        }

        public Builder ipv6RouteNumber(int ipv6RouteNumber) {
            this.ipv6RouteNumber = ipv6RouteNumber;
            return this;
        }

        public Builder pen(int pen) {
            this.pen = pen;
            return this;
        }

        /**
         * Overwrites the whole mask, so calling it after sysServicesAndCapabilities or
         * ipForwarding discards the bits they derived.
         */
        public Builder capabilities(int capabilities) {
            this.capabilities = capabilities;
            return this;
        }

        /**
         * Null is ignored; otherwise the mask merges through SnmpDevice.addCapability, which
         * replaces the -1 sentinel.
         */
        public Builder addCapability(Capability cap) {
            if (cap != null)
                this.capabilities = SnmpDevice.addCapability(this.capabilities, cap.getMask());
            return this;
        }

        public Builder snmpVersion(int snmpVersion) {
            this.snmpVersion = snmpVersion;
            return this;
        }

        public Builder securityLevel(int securityLevel) {
            this.securityLevel = securityLevel;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder lldpNeighbor(boolean lldpNeighbor) {
            this.lldpNeighbor = lldpNeighbor;
            return this;
        }

        public Builder skip(boolean skip) {
            this.skip = skip;
            return this;
        }

        public Builder physicalMac(long mac) {
            // Keeps the smallest MAC accepted by SnmpHelper.isValidMac, with 0 meaning none seen
            // yet. Example: feeding 5, then 3, then 7 leaves 3.
            if (SnmpHelper.isValidMac(mac) && (this.lowestPhysicalMac == 0L || mac < this.lowestPhysicalMac))
                this.lowestPhysicalMac = mac;
            return this;
        }

        public Builder ospfRouterId(String ospfRouterId) {
            this.ospfRouterId = ospfRouterId;
            return this;
        }

        public String getOspfRouterId() {
            return ospfRouterId;
        }

        public Builder bridgeFwdAddresses(Collection<IfMacAddress> bridgeFwdAddresses) {
            this.bridgeFwdAddresses = bridgeFwdAddresses;
            return this;
        }

        public Collection<IfMacAddress> getBridgeFwdAddresses() {
            return bridgeFwdAddresses;
        }

        public Builder bridgeFwdByFdb(Map<Integer, Map<Integer, Set<Long>>> bridgeFwdByFdb) {
            this.bridgeFwdByFdb = bridgeFwdByFdb;
            return this;
        }

        public Builder portIfIndexMap(Map<Integer, Integer> portIfIndexMap) {
            this.portIfIndexMap = portIfIndexMap;
            return this;
        }

        public Builder ifStackHigherLayers(Map<Integer, Set<Integer>> ifStackHigherLayers) {
            this.ifStackHigherLayers = ifStackHigherLayers;
            return this;
        }

        public Builder lagPorts(Map<Integer, LagPort> lagPorts) {
            this.lagPorts = lagPorts;
            return this;
        }

        public Builder edgePorts(Map<Integer, EdgePortState> edgePorts) {
            this.edgePorts = edgePorts;
            return this;
        }

        public Builder fhrpGroups(List<FhrpGroup> fhrpGroups) {
            this.fhrpGroups = fhrpGroups;
            return this;
        }

        public Builder localSubnets(List<LocalSubnet> localSubnets) {
            this.localSubnets = localSubnets;
            return this;
        }

        public Builder remoteRoutes(List<RemoteRoute> remoteRoutes) {
            this.remoteRoutes = remoteRoutes;
            return this;
        }

        public Builder neighbors(Set<Connection> neighbors) {
            this.neighbors = neighbors;
            return this;
        }

        public Builder ifEntries(Map<Integer, IfEntry> ifEntries) {
            this.ifEntries = ifEntries;
            return this;
        }

        public Map<Integer, IfEntry> getIfEntries() {
            return ifEntries;
        }

        public StpVersion getStpVersion() {
            return stpVersion;
        }

        public int getCapabilities() {
            return capabilities;
        }

        public long getBaseBridgeAddress() {
            return baseBridgeAddress;
        }

        /**
         * True when any of the four system strings was received or capabilities differ from -1;
         * engineId and the counts do not count toward success.
         */
        public boolean isSuccess() {
            return this.sysDescr != null
                || this.sysObjectId != null
                || this.sysName != null
                || this.sysLocation != null
                || this.capabilities != SnmpDevice.UNKNOWN_CAPABILITIES;
        }

        public boolean hasEngineId() {
            return this.engineId != null;
        }

        public SnmpDevice build() {
            // The address is the only field checked here; every other field may stay at its
            // default.
            if (address == null)
                throw new IllegalArgumentException("address is a required field");

            return new SnmpDevice(this);
        }

        /**
         * Lowercase keys with every value a string: null strings become "", numbers are written in
         * decimal, and capabilities become the comma-separated names or "" when unknown. The
         * nullToEmpty calls matter because Map.ofEntries throws on null values; the resulting map
         * is immutable.
         */
        public Map<String, String> buildPropertiesMap() {
            return Map.ofEntries(
                Map.entry("engineid",            Strings.nullToEmpty(engineId)),
                Map.entry("pen",                 Integer.toString(pen)),
                Map.entry("sysname",             Strings.nullToEmpty(sysName)),
                Map.entry("sysdescr",            Strings.nullToEmpty(sysDescr)),
                Map.entry("syslocation",         Strings.nullToEmpty(sysLocation)),
                Map.entry("sysobjectid",         Strings.nullToEmpty(sysObjectId)),
                Map.entry("sysservices",         Integer.toString(sysServices)),
                Map.entry("ipforwarding",        Integer.toString(ipForwarding)),
                Map.entry("ifnumber",            Integer.toString(ifNumber)),
                Map.entry("dot1dbasenumports",   Integer.toString(dot1dBaseNumPorts)),
                Map.entry("dot1qnumvlans",       Integer.toString(dot1qNumVlans)),
                Map.entry("inetcidrroutenumber", Integer.toString(inetCidrRouteNumber)),
                Map.entry("ipcidrroutenumber",   Integer.toString(ipCidrRouteNumber)),
                Map.entry("ipv6routenumber",     Integer.toString(ipv6RouteNumber)),
                Map.entry("capabilities",        buildCapabilities(capabilities)),
                Map.entry("credentials",         Strings.nullToEmpty(credentials)),
                Map.entry("snmpversion",         Integer.toString(snmpVersion)),
                Map.entry("securitylevel",       Integer.toString(securityLevel)),
                Map.entry("port",                Integer.toString(port))
            );
        }

        /**
         * Camel-case names mapped to typed values for expression evaluation: strings as
         * StringValue, numbers as LongValue, capabilities as their name list. Unlike
         * buildPropertiesMap it includes the address, formatted by toAddrString, and leaves out
         * credentials.
         */
        public Map<String, IExprValue> buildExprVariables() {
            return Map.ofEntries(
                Map.entry("engineID",                new StringValue(engineId)),
                Map.entry("sysDescr",                new StringValue(sysDescr)),
                Map.entry("sysObjectID",             new StringValue(sysObjectId)),
                Map.entry("sysName",                 new StringValue(sysName)),
                Map.entry("sysLocation",             new StringValue(sysLocation)),
                Map.entry("sysServices",             new LongValue(sysServices)),
                Map.entry("ipForwarding",            new LongValue(ipForwarding)),
                Map.entry("ifNumber",                new LongValue(ifNumber)),
                Map.entry("dot1dBaseNumPorts",       new LongValue(dot1dBaseNumPorts)),
                Map.entry("dot1qNumVlans",           new LongValue(dot1qNumVlans)),
                Map.entry("inetCidrRouteNumber",     new LongValue(inetCidrRouteNumber)),
                Map.entry("ipCidrRouteNumber",       new LongValue(ipCidrRouteNumber)),
                Map.entry("ipv6RouteNumber",         new LongValue(ipv6RouteNumber)),
                Map.entry("pen",                     new LongValue(pen)),
                Map.entry("capabilities",            new StringValue(buildCapabilities(capabilities))),
                Map.entry("snmpVersion",             new LongValue(snmpVersion)),
                Map.entry("securityLevel",           new LongValue(securityLevel)),
                Map.entry("address",                 new StringValue(InetAddresses.toAddrString(address))),
                Map.entry("port",                    new LongValue(port))
            );
        }
    }

}
