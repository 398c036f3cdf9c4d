package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.Capability;
import com.lanvovel.updater.agent.snmp.Connection;
import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.DiscoveryType;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.SnmpHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.LongPredicate;

/**
 * Classifies a device as an access switch from data the discovery pipeline
 * already gathered. Each port is assigned a role, and the device counts as
 * access when it has at least one host port and no more uplinks than host
 * ports.
 *
 * <p>The detector is built once over a device population and caches results
 * per device id. When several agents share an id, the agent with the richest
 * evidence is used.</p>
 */
final class AccessDetector {

	/**
	 * Re-read on every compute call, so it can switch detection off for later devices without
	 * rebuilding; the tuning values below are read once at class load.
	 */
	private static final String DISABLED_PROPERTY = "snmpDeviceTierAccessDisabled";

	/**
	 * Integer percentages compared with >=, e.g. 7 hypervisor MACs of 10 gives 70 and meets the
	 * default 70.
	 */
	private static final int HYPERVISOR_PERCENT = SnmpHelper.getSystemPercentProperty("snmpAccessHypervisorOuiPercent", 70);
	private static final int MAX_HOST_PORT_MACS = SnmpHelper.getSystemIntProperty("snmpAccessMaxHostPortMacs", 8);
	private static final int MAX_HOST_PORT_FDBS = SnmpHelper.getSystemIntProperty("snmpAccessMaxHostPortFdbs", 3);
	private static final int MAX_HOST_PORT_MACS_PER_FDB = SnmpHelper.getSystemIntProperty("snmpAccessMaxHostPortMacsPerFdb", 2);
	private static final int LOCAL_MAC_PERCENT = SnmpHelper.getSystemPercentProperty("snmpAccessLocalMacPercent", 50);

	private final Set<Long> knownBridgeMacs;
	private final Map<Long, List<SnmpDevice>> agents;
	private final Map<Long, AccessEvidence> cache = new HashMap<>();
	/**
	 * Caps the number of interfaces dequeued in isLayer3Bound, not the number of stack levels.
	 */
	private static final int MAX_STACK_DEPTH = 10;

	private AccessDetector(Set<Long> knownBridgeMacs, Map<Long, List<SnmpDevice>> agents) {
		this.knownBridgeMacs = knownBridgeMacs;
		this.agents = agents;
	}

	/**
	 * Only fully managed devices with a non-zero base bridge address count as known bridges; every
	 * device, managed or not, is grouped by id.
	 */
	static AccessDetector build(List<SnmpDevice> devices) {
		var bridgeMacs = new HashSet<Long>();
		var agents = new HashMap<Long, List<SnmpDevice>>();
		for (var dev : devices) {
			if (dev.isFullyManaged() && dev.getBaseBridgeAddress() != 0) {
				bridgeMacs.add(dev.getBaseBridgeAddress());
			}
			agents.computeIfAbsent(dev.getId(), k -> new ArrayList<>()).add(dev);
		}
		for (var list : agents.values()) {
			// Sorting makes agent order repeatable, so the tie rule in compute(List) picks the
			// same agent every run.
			list.sort(SnmpHelper::compareById);
		}
		return new AccessDetector(bridgeMacs, agents);
	}

	/**
	 * One-off check: the only known bridge MAC is dev's own, so LACP partners are rarely
	 * recognised as bridges here.
	 */
	static AccessEvidence evaluate(SnmpDevice dev) {
		return build(List.of(dev)).evidence(dev);
	}

	/**
	 * The first call for an id computes over all agents sharing it; a device absent from the
	 * population is evaluated alone.
	 */
	AccessEvidence evidence(SnmpDevice dev) {
		return cache.computeIfAbsent(dev.getId(),
				k -> compute(agents.getOrDefault(k, List.of(dev))));
	}

	/**
	 * Returns NONE only for an empty list; on a full tie the earlier agent in compareById order is
	 * kept.
	 */
	private AccessEvidence compute(List<SnmpDevice> agentsOfDevice) {
		AccessEvidence best = null;
		for (var agent : agentsOfDevice) {
			var e = compute(agent);
			if (best == null || richerThan(e, best)) {
				best = e;
			}
		}
		return best != null ? best : AccessEvidence.NONE;
	}

	/**
	 * Decided ports (host plus uplink) rank first, total ports break ties; e.g. 3 host + 1 uplink
	 * beats 2 host + 1 uplink + 5 no-signal.
	 */
	private static boolean richerThan(AccessEvidence e, AccessEvidence thanEvidence) {
		var answered = e.hostPortCount() + e.uplinkCount();
		var thanAnswered = thanEvidence.hostPortCount() + thanEvidence.uplinkCount();
		return answered != thanAnswered ? answered > thanAnswered : e.ports().size() > thanEvidence.ports().size();
	}

	boolean isAccess(SnmpDevice dev) {
		return evidence(dev).access();
	}

	private AccessEvidence compute(SnmpDevice dev) {
		// Returns NONE, which is then cached for this id for the detector's lifetime.
		if (SnmpHelper.getSystemIntProperty(DISABLED_PROPERTY, 0) != 0) {
			return AccessEvidence.NONE;
		}
		var ports = portKeys(dev);
		if (ports.isEmpty()) {
			return AccessEvidence.NONE;
		}
		var fdb = groupForwardingDatabase(dev);
		var connections = groupConnections(dev);
		var evidence = new ArrayList<PortEvidence>(ports.size());
		var hostPorts = 0;
		var uplinks = 0;
		var noSignal = 0;
		for (var port : ports) {
			var e = classifyPort(dev, port, fdb.get(port), connections);
			evidence.add(e);
			switch (e.role()) {
				case HOST_PORT -> hostPorts++;
				case UPLINK -> uplinks++;
				case NO_SIGNAL -> noSignal++;
			}
		}
		// NO_SIGNAL ports do not count; e.g. 2 host and 2 uplinks is access, 1 host and 2 uplinks
		// is not, 0 host never is.
		var access = hostPorts > 0 && uplinks <= hostPorts;
		return new AccessEvidence(dev.getId(), List.copyOf(evidence), hostPorts, uplinks, noSignal, access);
	}

	/**
	 * Classifies a single port by applying the rules in order; the first rule
	 * that decides wins. The far end is resolved before the OUI-based rules on
	 * learned MACs are tried.
	 */
	private PortEvidence classifyPort(SnmpDevice dev, int port, PortFdb fdb, Map<Integer, List<Connection>> connections) {
		// Checked first so an endpoint-tier neighbour wins even when the port has an IP address or
		// STP peers.
		if (facesEndpoint(connections.get(port))) {
			return new PortEvidence(port, PortRole.HOST_PORT, PortRule.ENDPOINT_FAR_END, 0);
		}

		if (isLayer3Bound(dev, port)) {
			return new PortEvidence(port, PortRole.UPLINK, PortRule.L3_BOUND, 0);
		}

		// Any FDB entry reached through an STP port means a bridge lies behind; the far end may
		// still resolve it as a host.
		if (fdb != null && !fdb.stpPeers.isEmpty()) {
			var resolved = resolveFarEnd(port, connections);
			return resolved != null
					? new PortEvidence(port, resolved, PortRule.STP_PEER_RESOLVED, 0)
					: new PortEvidence(port, PortRole.UPLINK, PortRule.STP_DESIGNATED_BRIDGE, 0);
		}

		List<Long> learned = fdb != null ? fdb.learned : List.of();
		var macCount = learned.size();
		// No learned MACs: the fallback never turns a not-edge port into an uplink.
		if (macCount == 0) {
			var fallback = fallbackSignals(dev, port, connections);
			return fallback != null
					? new PortEvidence(port, fallback, PortRule.FALLBACK, 0)
					: new PortEvidence(port, PortRole.NO_SIGNAL, PortRule.NO_EVIDENCE, 0);
		}
		if (macCount == 1) {
			var resolved = resolveFarEnd(port, connections);
			return resolved != null
					? new PortEvidence(port, resolved, PortRule.SINGLE_MAC_RESOLVED, 1)
					: new PortEvidence(port, PortRole.HOST_PORT, PortRule.SINGLE_MAC_DEFAULT, 1);
		}
		// LACP is only consulted for two or more MACs; a single MAC has already been decided
		// above.
		var lag = lacpPartnerCheck(dev, port);
		if (lag != null) {
			return new PortEvidence(port, lag, PortRule.LACP_PARTNER, macCount);
		}

		var farEnd = resolveFarEnd(port, connections);
		if (farEnd != null) {
			return new PortEvidence(port, farEnd, PortRule.FAR_END_RESOLVED, macCount);
		}

		if (share(learned, MacOui::isHypervisor) >= HYPERVISOR_PERCENT) {
			return new PortEvidence(port, PortRole.HOST_PORT, PortRule.HYPERVISOR_OUI, macCount);
		}

		if (share(learned, MacOui::isLocallyAdministered) >= LOCAL_MAC_PERCENT) {
			return new PortEvidence(port, PortRole.HOST_PORT, PortRule.LOCALLY_ADMINISTERED, macCount);
		}

		// distinctOuis skips unusable MACs, so a port whose MACs are all unusable gives 0 and
		// falls through.
		if (distinctOuis(learned) == 1 && macCount <= MAX_HOST_PORT_MACS) {
			return new PortEvidence(port, PortRole.HOST_PORT, PortRule.SHARED_OUI, macCount);
		}

		if (oneVendorPerFilteringDatabase(fdb)) {
			return new PortEvidence(port, PortRole.HOST_PORT, PortRule.SHARED_OUI_PER_FDB, macCount);
		}

		// allowNegative is true here, so a not-edge port becomes an uplink instead of reaching
		// DIVERSE_OUIS.
		var edge = edgePortCheck(dev, port, connections, true);
		if (edge != null) {
			return new PortEvidence(port, edge, PortRule.EDGE_PORT, macCount);
		}

		return new PortEvidence(port, PortRole.UPLINK, PortRule.DIVERSE_OUIS, macCount);
	}

	/**
	 * A port is layer-3 bound when it has an IP address itself, or when an
	 * interface stacked above it does. The higher layers are walked
	 * breadth-first through {@code ifStackTable}, bounded and loop-safe, and
	 * the walk is skipped when no stack table is available.
	 */
	private static boolean isLayer3Bound(SnmpDevice dev, int port) {
		if (hasIpAddress(dev, port)) {
			return true;
		}
		var stack = dev.getIfStackHigherLayers();
		if (stack == null || stack.isEmpty()) {
			return false;
		}
		// Tracks seen interfaces so a cycle in the stack table is expanded only once.
		var visited = new LinkedHashSet<Integer>();
		visited.add(port);
		var queue = new ArrayDeque<Integer>();
		queue.add(port);
		for (var depth = 0; depth < MAX_STACK_DEPTH && !queue.isEmpty(); depth++) {
			for (int higher : stack.getOrDefault(queue.poll(), Set.of())) {
				if (!visited.add(higher)) {
					continue;
				}
				if (hasIpAddress(dev, higher)) {
					return true;
				}
				queue.add(higher);
			}
		}
		return false;
	}

	private static boolean hasIpAddress(SnmpDevice dev, int ifIndex) {
		var entries = dev.getIfEntries();
		if (entries == null) {
			return false;
		}
		var e = entries.get(ifIndex);
		// Any non-null networks value counts as addressed, even an empty one.
		return e != null && e.getNetworks() != null;
	}

	/**
	 * Resolves the port from what sits on its far end: a BGP or OSPF peer
	 * first, then a managed IP-forwarding neighbor, then a managed LLDP/CDP
	 * neighbor, then the advertised capabilities of an unmanaged LLDP/CDP
	 * neighbor, and last a managed bridge neighbor. Returns {@code null} when
	 * nothing definitive is known.
	 */
	private static PortRole resolveFarEnd(int port, Map<Integer, List<Connection>> connections) {
		// The loops encode priority; connections were sorted in groupConnections, so the first
		// match within a pass is repeatable.
		var onPort = connections.getOrDefault(port, List.of());

		for (var c : onPort) {
			if (c.getType() == DiscoveryType.BGP || c.getType() == DiscoveryType.OSPF) {
				return PortRole.UPLINK;
			}
		}
		for (var c : onPort) {
			if (c.getType() == DiscoveryType.IP_FORWARDING && isManaged(c)) {
				return byDeviceType(c);
			}
		}
		for (var c : onPort) {
			if (isDiscoveryProtocol(c) && isManaged(c)) {
				return byDeviceType(c);
			}
		}
		for (var c : onPort) {
			// An unmanaged neighbour with inconclusive capabilities does not stop the search; the
			// next connection is tried.
			if (isDiscoveryProtocol(c) && c.getDestDevice() != null && !c.getDestDevice().isFullyManaged()) {
				var role = byCapabilities(c.getDestDevice().getCapabilities());
				if (role != null) {
					return role;
				}
			}
		}
		for (var c : onPort) {
			if (c.getType() == DiscoveryType.BRIDGE && isManaged(c)) {
				return byDeviceType(c);
			}
		}
		return null;
	}

	/** Maps a peer's self-advertised capabilities to a role; {@code null} when inconclusive. */
	private static PortRole byCapabilities(int capabilities) {
		// -1 is treated as capabilities not reported.
		if (capabilities == -1) {
			return null;
		}
		// Router and bridge are tested first, so a peer advertising bridge and station is an
		// uplink.
		if (Capability.ROUTER.check(capabilities) || Capability.BRIDGE.check(capabilities)) {
			return PortRole.UPLINK;
		}
		if (Capability.STATION.check(capabilities)) {
			return PortRole.HOST_PORT;
		}
		if (Capability.TELEPHONE.check(capabilities) || Capability.DOCSIS.check(capabilities)
				|| Capability.WLAN.check(capabilities)) {
			return PortRole.HOST_PORT;
		}
		return null;
	}

	/**
	 * Callers pass only connections whose destination device is non-null.
	 */
	private static PortRole byDeviceType(Connection c) {
		return DeviceTypes.matches(c.getDestDevice().getType(), DeviceTypes.UPLINK_PEER)
				? PortRole.UPLINK : PortRole.HOST_PORT;
	}

	/** True when any connection on the port faces an endpoint-tier device. */
	private static boolean facesEndpoint(List<Connection> onPort) {
		if (onPort == null) {
			return false;
		}
		for (var c : onPort) {
			if (facesEndpoint(c)) {
				return true;
			}
		}
		return false;
	}

	private static boolean facesEndpoint(Connection c) {
		var far = c.getDestDevice();
		return far != null && far.getTier() == DeviceTier.ENDPOINT;
	}

	private static boolean isDiscoveryProtocol(Connection c) {
		return c.getType() == DiscoveryType.LLDP || c.getType() == DiscoveryType.CDP;
	}

	private static boolean isManaged(Connection c) {
		return c.getDestDevice() != null && c.getDestDevice().isFullyManaged();
	}

	/** The ranked fallback hints used when a port has no FDB evidence at all. */
	private PortRole fallbackSignals(SnmpDevice dev, int port, Map<Integer, List<Connection>> connections) {
		var lag = lacpPartnerCheck(dev, port);
		return lag != null ? lag : edgePortCheck(dev, port, connections, false);
	}

	/**
	 * Uplink/host signal from the LACP partner. A partner that is a known
	 * bridge is an uplink; a hypervisor or locally-administered partner is a
	 * host. Returns {@code null} for an absent, unnegotiated, or other partner.
	 */
	private PortRole lacpPartnerCheck(SnmpDevice dev, int port) {
		var lagPorts = dev.getLagPorts();
		if (lagPorts == null) {
			return null;
		}
		var lag = lagPorts.get(port);
		if (lag == null || !lag.hasNegotiatedPartner()) {
			return null;
		}
		// A known bridge wins over the OUI tests below.
		if (knownBridgeMacs.contains(lag.partnerSystemId())) {
			return PortRole.UPLINK;
		}
		if (MacOui.isHypervisor(lag.partnerSystemId()) || MacOui.isLocallyAdministered(lag.partnerSystemId())) {
			return PortRole.HOST_PORT;
		}
		return null;
	}

	/**
	 * STP edge-port signal. A BPDU-filtered port is resolved by its far end;
	 * {@code edge} marks a host; {@code not-edge} marks an uplink only when
	 * {@code allowNegative} is set.
	 */
	private static PortRole edgePortCheck(SnmpDevice dev, int port, Map<Integer, List<Connection>> connections,
			boolean allowNegative) {
		var edgePorts = dev.getEdgePorts();
		if (edgePorts == null) {
			return null;
		}
		var state = edgePorts.get(port);
		if (state == null) {
			return null;
		}

		return switch (state) {
			// Still null when the far end cannot be resolved.
			case BPDU_FILTERED -> resolveFarEnd(port, connections);
			case EDGE -> PortRole.HOST_PORT;
			case NOT_EDGE -> allowNegative ? PortRole.UPLINK : null;
			case UNKNOWN -> null;
		};
	}

	/**
	 * Ports are the sorted, de-duplicated union of bridge ports, FDB interfaces and interfaces
	 * facing endpoint-tier neighbours.
	 */
	private static List<Integer> portKeys(SnmpDevice dev) {
		var keys = new TreeSet<Integer>();
		var portIfIndexMap = dev.getPortIfIndexMap();
		if (portIfIndexMap != null) {
			keys.addAll(portIfIndexMap.values());
		}
		var fwd = dev.getBridgeFwdAddresses();
		if (fwd != null) {
			for (var a : fwd) {
				keys.add(a.getIfIndex());
			}
		}
		if (dev.getNeighbors() != null) {
			for (var c : dev.getNeighbors()) {
				if (facesEndpoint(c)) {
					keys.add(c.getSrcIfIndex());
				}
			}
		}
		return List.copyOf(keys);
	}

	private static Map<Integer, PortFdb> groupForwardingDatabase(SnmpDevice dev) {
		var byPort = new HashMap<Integer, PortFdb>();
		var fwd = dev.getBridgeFwdAddresses();
		if (fwd == null) {
			return byPort;
		}
		// Read only when forwarding addresses exist; a port present only here gets a PortFdb with
		// empty learned and stpPeers lists.
		dev.getBridgeFwdByFdb().forEach((ifIndex, byFdb) ->
				byPort.computeIfAbsent(ifIndex, k -> new PortFdb()).byFilteringDatabase = byFdb);
		for (var a : fwd) {
			var p = byPort.computeIfAbsent(a.getIfIndex(), k -> new PortFdb());
			// An entry with a destination STP port goes to stpPeers, never to learned.
			if (a.getDestStpPort() != null) {
				p.stpPeers.add(a.getDestMac());
			} else {
				p.learned.add(a.getDestMac());
			}
		}
		return byPort;
	}

	private static Map<Integer, List<Connection>> groupConnections(SnmpDevice dev) {
		var byPort = new HashMap<Integer, List<Connection>>();
		if (dev.getNeighbors() == null) {
			return byPort;
		}
		for (var c : dev.getNeighbors()) {
			byPort.computeIfAbsent(c.getSrcIfIndex(), k -> new ArrayList<>()).add(c);
		}
		for (var list : byPort.values()) {
			list.sort(SnmpHelper::compareConnections);
		}
		return byPort;
	}

	/** Integer percentage of the MACs for which {@code test} holds. */
	private static int share(List<Long> macs, LongPredicate test) {
		if (macs.isEmpty()) {
			return 0;
		}
		var matched = 0;
		for (var mac : macs) {
			if (test.test(mac)) {
				matched++;
			}
		}
		// Truncates, e.g. 2 of 3 MACs gives 66, not 67.
		return matched * 100 / macs.size();
	}

	/** True when each filtering database has a small, single-vendor endpoint group. */
	private static boolean oneVendorPerFilteringDatabase(PortFdb fdb) {
		// Defaults allow at most 3 databases of at most 2 MACs each; a database whose MACs are all
		// unusable counts as one vendor.
		if (fdb == null || fdb.byFilteringDatabase.isEmpty() || fdb.byFilteringDatabase.size() > MAX_HOST_PORT_FDBS) {
			return false;
		}
		for (var macs : fdb.byFilteringDatabase.values()) {
			if (macs.size() > MAX_HOST_PORT_MACS_PER_FDB || distinctOuis(macs) > 1) {
				return false;
			}
		}
		return true;
	}

	/** Number of distinct manufacturer OUIs among the usable MACs. */
	private static int distinctOuis(Collection<Long> macs) {
		var ouis = new HashSet<Integer>();
		for (var mac : macs) {
			if (MacOui.isUsable(mac)) {
				ouis.add(MacOui.oui(mac));
			}
		}
		return ouis.size();
	}

	/** Mutable MAC aggregate for one port. */
	private static final class PortFdb {
		private final List<Long> learned = new ArrayList<>();
		private final List<Long> stpPeers = new ArrayList<>();
		/**
		 * Replaced from getBridgeFwdByFdb, never mutated; stays empty when the device reports
		 * nothing.
		 */
		private Map<Integer, Set<Long>> byFilteringDatabase = Map.of();
	}
}
