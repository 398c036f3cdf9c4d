package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

/**
 * Snmp interface pair that represents a valid connection
 *
 */
public final class Connection {

	private final int srcIfIndex;
	/**
	 * These four fields are filled in after creation. They take no part in equals or hashCode, so
	 * setting them does not disturb hash-based collections holding the connection.
	 */
	private SnmpDevice destDevice;
	private IfEntry destIfEntry;
	private DeviceTier destTier;
	/*
	 * Remote management address (used for CDP protocol)
	 */
	private InetAddress destMgmtAddress;
	/*
	 * Source routerId (used for BGP protocol)
	 */
	private final InetAddress srcAddress;
	/*
	 * Routers management address
	 * BridgeForwarding - router to bridge dot1dTpFdbAddress
	 * IpForwardTable - router
	 * BGP - router
	 * OSPF - router
	 * LLDP - remote chassisId interpreted as InetAddress or MAC address or INTERFACE_NAME etc. Not used to establish
	 *   connection
	 * CDP - remote IP address
	 */
	private final InetAddress destAddress;
	private final DiscoveryType type;
	/*
	 * Source string identifier (used for BGP and OSPF protocols)
	 */
	private final String srcId;
	/*
	 * Dest string identifier (used for BGP, OSPF, CDP and LLDP protocols)
	 */
	private final String destId;
	/**
	 * Null when no MAC is known. bridge, lldp and cdp always leave it null.
	 */
	private final Long destMacAddress;
	/*
	 * Dest datagram number (used for OSPF protocol)
	 */
	private final int destIfId;
	/*
	 * Peer AutonomousSystem (used for BGP protocol)
	 */
	private final long srcAs;
	private final long destAs;

	/**
	 * The asserts run only with -ea. type and destAddress must still be non-null, because equals
	 * and hashCode dereference them.
	 */
	private Connection(int srcIfIndex, InetAddress srcAddress, InetAddress destAddress, DiscoveryType type,
					   String srcId, String destId, Long destMacAddress, int destIfId, long srcAs, long destAs) {
		assert type != null;
		assert destAddress != null;
		this.srcIfIndex = srcIfIndex;
		this.srcAddress = srcAddress;
		this.destAddress = destAddress;
		this.type = type;
		this.destId = destId;
		this.destMacAddress = destMacAddress;
		this.srcId = srcId;
		this.destIfId = destIfId;
		this.srcAs = srcAs;
		this.destAs = destAs;
	}

	/**
	 * Create connection between an interface specified (srcIfIndex) and an address where MAC address can be bound to
	 * and actual address the remote device. This is the minimum allowed information to consider
	 * @param srcIfIndex index of NIC
	 * @param destAddress remote device IP address
	 */
	public static Connection bridge(int srcIfIndex, InetAddress destAddress) {
		// The minimal form: no source address, no identifiers or MAC, and all numeric fields 0.
		return new Connection(srcIfIndex, null, destAddress, DiscoveryType.BRIDGE, null, null,
			null, 0, 0, 0);
	}

	public static Connection ipForwarding(int srcIfIndex, InetAddress destAddress, Long destMacAddress) {
		return new Connection(srcIfIndex, null, destAddress, DiscoveryType.IP_FORWARDING, null, null,
			destMacAddress, 0, 0, 0);
	}

	/**
	 * Remote address might be also virtual address if it was configured and distributed through routing protocols
	 */
	public static Connection lldp(int srcIfIndex, InetAddress destAddress, String lldpChassisId) {
		return new Connection(srcIfIndex, null, destAddress, DiscoveryType.LLDP, null, lldpChassisId,
			null, 0, 0, 0);
	}

	public static Connection cdp(int srcIfIndex, InetAddress destAddress, String cdpDeviceId, InetAddress destMgmtAddress) {
		final Connection con = new Connection(srcIfIndex, null, destAddress, DiscoveryType.CDP, null, cdpDeviceId,
			null, 0, 0, 0);
		// destMgmtAddress is not a constructor argument. cdp is the only factory that sets it at
		// creation.
		con.destMgmtAddress = destMgmtAddress;
		return con;
	}

	public static Connection bgp(int srcIfIndex, InetAddress srcAddress, InetAddress destAddress, String srcId,
								 String destId, Long destMacAddress, long srcAs, long destAs) {
		// destIfId is always 0 for BGP. It is set only by ospf.
		return new Connection(srcIfIndex, srcAddress, destAddress, DiscoveryType.BGP, srcId, destId,
			destMacAddress, 0, srcAs, destAs);
	}

	public static Connection ospf(int srcIfIndex, InetAddress destAddress, String srcId, String destId,
									Long destMacAddress, int destIfId) {
		return new Connection(srcIfIndex, null, destAddress, DiscoveryType.OSPF, srcId, destId, destMacAddress,
			destIfId, 0, 0);
	}

	public int getSrcIfIndex() {
		return srcIfIndex;
	}

	public InetAddress getSrcAddress() {
		return srcAddress;
	}

	public InetAddress getDestAddress() {
		return destAddress;
	}

	public DiscoveryType getType() {
		return type;
	}

	public SnmpDevice getDestDevice() {
		return destDevice;
	}

	public void setDestDevice(SnmpDevice destDevice) {
		this.destDevice = destDevice;
	}

	public IfEntry getDestIfEntry() {
		return destIfEntry;
	}

	public void setDestIfEntry(IfEntry destIfEntry) {
		this.destIfEntry = destIfEntry;
	}

	public DeviceTier getDestTier() {
		return destTier;
	}

	public void setDestTier(DeviceTier destTier) {
		this.destTier = destTier;
	}

	public InetAddress getDestMgmtAddress() {
		return destMgmtAddress;
	}

	public void setDestMgmtAddress(InetAddress destMgmtAddress) {
		this.destMgmtAddress = destMgmtAddress;
	}

	public String getSrcId() {
		return srcId;
	}

	public String getDestId() {
		return destId;
	}

	public Long getDestMacAddress() {
		return destMacAddress;
	}

	public int getDestIfId() {
		return destIfId;
	}

	public long getSrcAs() {
		return srcAs;
	}

	public long getDestAs() {
		return destAs;
	}

	@Override
	public String toString() {
		// Optional parts are left out when null or 0. dest_dev is printed in hex, taken from
		// destDevice, else from destIfEntry's device id, else 0.
		return "{ifIdx=" + srcIfIndex +
			(srcAddress != null ? ", src_ip=" + InetAddresses.toAddrString(srcAddress) : "") +
			", dest_dev=" + Long.toHexString(destDevice != null ? destDevice.getId() :
			destIfEntry != null ? destIfEntry.getDeviceId() : 0) +
			", dest_ifIdx=" + (destIfEntry != null ? destIfEntry.getIndex() : 0) +
			", dest_ip=" + InetAddresses.toAddrString(destAddress) +
			", type=" + type +
			(srcId != null ? ", src_id=" + srcId : "") +
			(destId != null ? ", dest_id=" + destId : "") +
			(destMacAddress != null ? ", dest_mac=" + Long.toHexString(destMacAddress) : "") +
			(destIfId != 0 ? ", dest_if_id=" + destIfId : "") +
			(srcAs != 0 ? ", src_as=" + srcAs : "") +
			(destAs != 0 ? ", dest_as=" + destAs : "") +
			(destTier != null ? ", dest_tier=" + destTier.getValue() : "") +
			'}';
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && getClass() == o.getClass()) {
			final Connection that = (Connection) o;
			// Only the source interface, destination address and discovery type decide equality.
			// Two LLDP connections from interface 3 to the same address but with different chassis
			// ids are therefore equal.
			return srcIfIndex == that.srcIfIndex && destAddress.equals(that.destAddress) && type == that.type;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields compared in equals, keeping the two consistent.
		int result = srcIfIndex;
		result = 31 * result + destAddress.hashCode();
		result = 31 * result + type.hashCode();
		return result;
	}
}
