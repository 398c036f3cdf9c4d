/*
 * Gathers in one constant interface the SNMP object identifiers, row-index sizes and enumerated
 * values that the agent's queries use; as interface fields, each is implicitly public, static and
 * final. Scalar objects are written with their trailing .0 instance, while table columns stop at
 * the column arc and need a row index appended or a walk to reach values. The closing list and
 * three single bindings bundle scalars ready for GET-style requests.
 */
package com.lanvovel.updater.agent.snmp;

import java.util.List;
import java.util.Set;

import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public interface SnmpConst {

    /**
     * Private enterprise numbers: each is the arc after 1.3.6.1.4.1 in that vendor's OIDs below,
     * for example the 9 in cdpCacheAddress and the 2636 in jnxBgpM2PeerState.
     */
    int CISCO_PEN = 9;
    int JUNIPER_PEN = 2636;
    int ARISTA_PEN = 30065;

    // LLDP objects
    OID lldpRemManAddrIfSubtype = new OID(new int[] {1, 0, 8802, 1, 1, 2, 1, 4, 2, 1, 3});
    /**
     * Five matches the number of index objects in the LLDP-MIB lldpRemManAddrEntry row. Its last
     * index is a variable-length address, so a row's arc count after the column can be larger than
     * five.
     */
    int lldpRemManAddrEntryIndexSize = 5;
    OID lldpRemChassisId = new OID(new int[] {1, 0, 8802, 1, 1, 2, 1, 4, 1, 1, 5});
    OID lldpRemSysName = new OID(new int[] {1, 0, 8802, 1, 1, 2, 1, 4, 1, 1, 9});
    OID lldpRemSysDesc = new OID(new int[] {1, 0, 8802, 1, 1, 2, 1, 4, 1, 1, 10});
    OID lldpRemSysCapEnabled = new OID(new int[] {1, 0, 8802, 1, 1, 2, 1, 4, 1, 1, 12});
    /**
     * Unlike the remote-table columns above, these two local objects end in .0 and are single
     * scalar instances, and both appear in requestVars.
     */
    OID lldpLocChassisId = new OID(new int[] {1, 0, 8802, 1, 1, 2, 1, 3, 2, 0});
    OID lldpLocSysCapEnabled = new OID(new int[] {1, 0, 8802, 1, 1, 2, 1, 3, 6, 0});
    
    // CDP objects
    OID cdpGlobalDeviceId = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 23, 1, 3, 4, 0});
    /**
     * CDP cache columns stop at the column arc; each row adds the Cisco CDP MIB index of local
     * ifIndex followed by a device index.
     */
    OID cdpCacheAddressType = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 23, 1, 2, 1, 1, 3});
    OID cdpCacheAddress = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 23, 1, 2, 1, 1, 4});
    OID cdpCacheDeviceId = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 23, 1, 2, 1, 1, 6});
    OID cdpCacheSysName = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 23, 1, 2, 1, 1, 17});
    OID cdpCacheSysObjectID = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 23, 1, 2, 1, 1, 18});
    OID cdpCachePrimaryMgmtAddrType = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 23, 1, 2, 1, 1, 19});
    OID cdpCachePrimaryMgmtAddr = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 23, 1, 2, 1, 1, 20});

    // Router objects
    OID ipForwarding = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 1, 0});
    /**
     * Route-count scalars for three route tables: ipCidrRoute (4.24.4), inetCidrRoute (4.24.7)
     * and, further down, ipv6Route. All three counts are in requestVars.
     */
    OID ipCidrRouteNumber = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 24, 3, 0});
    OID inetCidrRouteNumber = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 24, 6, 0});
    OID inetCidrRouteIfIndex = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 24, 7, 1, 7});
    OID inetCidrRouteType = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 24, 7, 1, 8});
    OID inetCidrRouteProto = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 24, 7, 1, 9});
    /**
     * Membership is an exact integer match. Set.of gives an immutable set whose contains(null)
     * throws NullPointerException, so a lookup needs a non-null code.
     */
    Set<Integer> IP_ROUTE_PROTO_DYNAMIC = Set.of(8, 9, 13, 14, 16);
    /**
     * These mirror the inetCidrRoute ifIndex, type and proto columns above, but sit at arcs 5, 6
     * and 7 instead of 7, 8 and 9.
     */
    OID ipCidrRouteIfIndex = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 24, 4, 1, 5});
    OID ipCidrRouteType = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 24, 4, 1, 6});
    OID ipCidrRouteProto = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 24, 4, 1, 7});

    // VRRP objects
    OID vrrpv3OperationsMasterIpAddr = new OID(new int[] {1, 3, 6, 1, 2, 1, 207, 1, 1, 1, 1, 3});
    OID vrrpv3OperationsStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 207, 1, 1, 1, 1, 6});
    OID vrrpv3AssociatedIpAddrRowStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 207, 1, 1, 2, 1, 2});
    /**
     * Two sets under arc 68 repeat the vrrpv3 trio of state, master address and associated-address
     * row status: branches 1.7/1.8 here and 1.3/1.4 below, each with its own column numbers.
     */
    OID vrrpOperationsState = new OID(new int[] {1, 3, 6, 1, 2, 1, 68, 1, 7, 1, 4});
    OID vrrpOperationsMasterIpAddr = new OID(new int[] {1, 3, 6, 1, 2, 1, 68, 1, 7, 1, 7});
    OID vrrpAssociatedIpAddrRowStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 68, 1, 8, 1, 3});
    OID vrrpOperState = new OID(new int[] {1, 3, 6, 1, 2, 1, 68, 1, 3, 1, 3});
    OID vrrpOperMasterIpAddr = new OID(new int[] {1, 3, 6, 1, 2, 1, 68, 1, 3, 1, 7});
    OID vrrpAssoIpAddrRowStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 68, 1, 4, 1, 2});

    // Switch objects
    OID dot1dBaseBridgeAddress = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 1, 1, 0});
    OID dot1dBaseNumPorts = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 1, 2, 0});
    OID dot1dBasePortIfIndex = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 1, 4, 1, 2});
    OID dot1dStpPortOperEdgePort = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 2, 19, 1, 3});
    /**
     * SNMPv2-TC TruthValue codes: true is 1 and false is 2, so zero or any other value is neither.
     */
    int STP_OPER_EDGE_PORT_TRUE = 1;
    int STP_OPER_EDGE_PORT_FALSE = 2;
    OID stpxFastStartPortMode = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 82, 1, 9, 3, 1, 3});
    OID stpxFastStartPortBpduFilterMode = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 82, 1, 9, 3, 1, 5});
    /**
     * Values 1 to 5 of the Cisco fast-start port mode. Only enable has a matching BPDU-filter
     * constant here, and it is also 1.
     */
    int STPX_FAST_START_ENABLE = 1;
    int STPX_FAST_START_DISABLE = 2;
    int STPX_FAST_START_ENABLE_FOR_TRUNK = 3;
    int STPX_FAST_START_DEFAULT = 4;
    int STPX_FAST_START_NETWORK = 5;
    int STPX_BPDU_FILTER_ENABLE = 1;
    OID dot3adAggPortPartnerOperSystemID = new OID(new int[] {1, 2, 840, 10006, 300, 43, 1, 2, 1, 1, 9});
    OID dot3adAggPortAttachedAggID = new OID(new int[] {1, 2, 840, 10006, 300, 43, 1, 2, 1, 1, 13});
    OID dot3adAggPortPartnerOperState = new OID(new int[] {1, 2, 840, 10006, 300, 43, 1, 2, 1, 1, 23});
    /**
     * There are two forwarding tables: dot1dTpFdb (17.4.3), indexed by MAC address alone, and
     * dot1qTpFdb (17.7.1.2.2) below, indexed by filtering-database id plus MAC.
     */
    OID dot1dTpFdbPort = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 4, 3, 1, 2});
    OID dot1dTpFdbStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 4, 3, 1, 3});
    OID dot1dStpPortDesignatedBridge = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 2, 15, 1, 8});
    OID dot1dStpPortDesignatedPort = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 2, 15, 1, 9});
    OID dot1dStpVersion = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 2, 16, 0});
    OID dot1qNumVlans = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 7, 1, 1, 4, 0});
    OID dot1qTpFdbPort = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 7, 1, 2, 2, 1, 2});
    OID dot1qTpFdbStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 17, 7, 1, 2, 2, 1, 3});
    /**
     * Seven arcs are one for dot1qFdbId and six for the MAC octets, because a fixed-size
     * MacAddress index has no length arc. For example, a row under the 13-arc dot1qTpFdbPort
     * column has a 20-arc OID.
     */
    int dot1qTpFdbEntryIndexSize = 7;

    // Interface objects
    OID ifNumber = new OID(new int[] {1, 3, 6, 1, 2, 1, 2, 1, 0});
    OID ifName = new OID(new int[] {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 1});
    OID ifPhysAddress = new OID(new int[] {1, 3, 6, 1, 2, 1, 2, 2, 1, 6});
    OID ifAdminStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 2, 2, 1, 7});
    /**
     * In IF-MIB, ifAdminStatus up is 1 and down is 2.
     */
    int IF_ADMIN_STATUS_DOWN = 2;
    OID ifOperStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 2, 2, 1, 8});
    OID ifType = new OID(new int[] {1, 3, 6, 1, 2, 1, 2, 2, 1, 3});
    OID ifConnectorPresent = new OID(new int[] {1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 17});
    OID ifStackStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 31, 1, 2, 1, 3});
    /**
     * ifStackTable rows are indexed by the higher-layer ifIndex and then the lower-layer one. For
     * example, suffix .10.3 means interface 10 stacked on interface 3.
     */
    int IF_STACK_ENTRY_INDEX_SIZE = 2;
    /**
     * RowStatus value active, which applies to row-status columns such as ifStackStatus and the
     * VRRP associated-address ones.
     */
    int ROW_STATUS_ACTIVE = 1;

    // IP address
    OID ipAddressIfIndex = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 34, 1, 3});
    /**
     * The ipAddressTable (4.34) covers both address families, with each row indexed by address
     * type and then the address.
     */
    OID ipAddressType = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 34, 1, 4});
    OID ipAddressPrefix = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 34, 1, 5});
    OID ipAddressStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 34, 1, 7});

    // IPv4 interface
    OID ipAdEntIfIndex = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 20, 1, 2});
    /**
     * The IPv4-only ipAddrTable is indexed by the four address octets, as suffix .a.b.c.d. It
     * carries a netmask where ipAddressTable uses a prefix pointer.
     */
    OID ipAdEntNetMask = new OID(new int[] {1, 3, 6, 1, 2, 1, 4, 20, 1, 3});

    // IP MAC addresses
    OID ipNetToPhysicalPhysAddress = new OID(new int[] { 1, 3, 6, 1, 2, 1, 4, 35, 1, 4});
    /**
     * There are three neighbour tables: ipNetToPhysical (4.35) for both families, ipNetToMedia
     * (4.22) for IPv4, and ipv6NetToMedia (55.1.12) for IPv6.
     */
    OID ipNetToPhysicalType = new OID(new int[] { 1, 3, 6, 1, 2, 1, 4, 35, 1, 6});
    OID ipNetToPhysicalState = new OID(new int[] { 1, 3, 6, 1, 2, 1, 4, 35, 1, 7});
    OID ipNetToMediaPhysAddress = new OID(new int[] { 1, 3, 6, 1, 2, 1, 4, 22, 1, 2});
    OID ipNetToMediaType = new OID(new int[] { 1, 3, 6, 1, 2, 1, 4, 22, 1, 4});
    OID ipv6NetToMediaPhysAddress = new OID(new int[] { 1, 3, 6, 1, 2, 1, 55, 1, 12, 1, 2});
    OID ipv6NetToMediaType = new OID(new int[] { 1, 3, 6, 1, 2, 1, 55, 1, 12, 1, 3});
    OID ipv6NetToMediaState = new OID(new int[] { 1, 3, 6, 1, 2, 1, 55, 1, 12, 1, 4});    

    // IPv6 interface
    OID ipv6RouteNumber = new OID(new int[] {1, 3, 6, 1, 2, 1, 55, 1, 9, 0});
    /**
     * Columns of the IPv6 address table (55.1.8) and route table (55.1.11). ipv6RouteNumber above
     * is the scalar sent in requestVars.
     */
    OID ipv6AddrPfxLength = new OID(new int[] {1, 3, 6, 1, 2, 1, 55, 1, 8, 1, 2});
    OID ipv6AddrAnycastFlag = new OID(new int[] {1, 3, 6, 1, 2, 1, 55, 1, 8, 1, 4});
    OID ipv6AddrStatus = new OID(new int[] {1, 3, 6, 1, 2, 1, 55, 1, 8, 1, 5});
    OID ipv6RouteIfIndex = new OID(new int[] {1, 3, 6, 1, 2, 1, 55, 1, 11, 1, 4});
    OID ipv6RouteNextHop = new OID(new int[] {1, 3, 6, 1, 2, 1, 55, 1, 11, 1, 5});
    OID ipv6RouteType = new OID(new int[] {1, 3, 6, 1, 2, 1, 55, 1, 11, 1, 6});
    OID ipv6RouteProtocol = new OID(new int[] {1, 3, 6, 1, 2, 1, 55, 1, 11, 1, 7});
    /**
     * Together these bound a span of route protocol codes from 5 to 9, which is five codes if both
     * ends count.
     */
    int IPV6_ROUTE_PROTO_FIRST_DYNAMIC = 5;
    int IPV6_ROUTE_PROTO_LAST = 9;

    // BGP neighbors
    int BGP_PEER_STATE_ESTABLISHED = 6;
     // BGP-4 MIB
    OID bgpIdentifier = new OID(new int[] {1, 3, 6, 1, 2, 1, 15, 4, 0});
    /**
     * bgpIdentifier and bgpLocalAs are scalars ending in .0. The bgpPeer columns are indexed by
     * the peer's remote IPv4 address.
     */
    OID bgpLocalAs = new OID(new int[] {1, 3, 6, 1, 2, 1, 15, 2, 0});
    OID bgpPeerIdentifier = new OID(new int[] {1, 3, 6, 1, 2, 1, 15, 3, 1, 1});
    OID bgpPeerState = new OID(new int[] {1, 3, 6, 1, 2, 1, 15, 3, 1, 2});
    OID bgpPeerLocalAddr = new OID(new int[] {1, 3, 6, 1, 2, 1, 15, 3, 1, 5});
    OID bgpPeerRemoteAs = new OID(new int[] {1, 3, 6, 1, 2, 1, 15, 3, 1, 9});
     // Juniper BGP MIB
    OID jnxBgpM2LocalIdentifier = new OID(new int[] {1, 3, 6, 1, 4, 1, 2636, 5, 1, 1, 1, 6, 0});
    /**
     * jnxBgpM2LocalIdentifier above is a scalar ending in .0, and the 2636 in each of these OIDs
     * equals JUNIPER_PEN.
     */
    OID jnxBgpM2PeerIdentifier = new OID(new int[] {1, 3, 6, 1, 4, 1, 2636, 5, 1, 1, 2, 1, 1, 1, 1});
    OID jnxBgpM2PeerState = new OID(new int[] {1, 3, 6, 1, 4, 1, 2636, 5, 1, 1, 2, 1, 1, 1, 2});
    OID jnxBgpM2PeerLocalAs = new OID(new int[] {1, 3, 6, 1, 4, 1, 2636, 5, 1, 1, 2, 1, 1, 1, 9});
    OID jnxBgpM2PeerRemoteAs = new OID(new int[] {1, 3, 6, 1, 4, 1, 2636, 5, 1, 1, 2, 1, 1, 1, 13});
     // BGP4-V2-MIB
    OID bgp4V2PeerLocalAddrType = new OID(new int[] {1, 3, 6, 1, 3, 5, 1, 1, 2, 1, 2});
    /**
     * Column numbers 2, 3, 7, 8, 10, 11 and 13 recur in the Arista table below for the same named
     * fields.
     */
    OID bgp4V2PeerLocalAddr = new OID(new int[] {1, 3, 6, 1, 3, 5, 1, 1, 2, 1, 3});
    OID bgp4V2PeerLocalAs = new OID(new int[] {1, 3, 6, 1, 3, 5, 1, 1, 2, 1, 7});
    OID bgp4V2PeerLocalIdentifier = new OID(new int[] {1, 3, 6, 1, 3, 5, 1, 1, 2, 1, 8});
    OID bgp4V2PeerRemoteAs = new OID(new int[] {1, 3, 6, 1, 3, 5, 1, 1, 2, 1, 10});
    OID bgp4V2PeerRemoteIdentifier = new OID(new int[] {1, 3, 6, 1, 3, 5, 1, 1, 2, 1, 11});
    OID bgp4V2PeerState = new OID(new int[] { 1, 3, 6, 1, 3, 5, 1, 1, 2, 1, 13});
     // CISCO-BGP4-MIB
    OID cbgpPeer2State = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 5, 1, 3});
    OID cbgpPeer2LocalAddr = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 5, 1, 6});
    OID cbgpPeer2LocalAs = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 5, 1, 8});
    OID cbgpPeer2LocalIdentifier = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 5, 1, 9});
    OID cbgpPeer2RemoteAs = new OID(new int[] {1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 5, 1, 11});
    OID cbgpPeer2RemoteIdentifier = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 5, 1, 12});
    OID cbgpPeer3State = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 9, 1, 5});
    OID cbgpPeer3LocalAddr = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 9, 1, 8});
    OID cbgpPeer3LocalAs = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 9, 1, 10});
    OID cbgpPeer3LocalIdentifier = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 9, 1, 11});
    OID cbgpPeer3RemoteAs = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 9, 1, 13});
    OID cbgpPeer3RemoteIdentifier = new OID(new int[] { 1, 3, 6, 1, 4, 1, 9, 9, 187, 1, 2, 9, 1, 14});
     // ARISTA-BGP4V2 MIB
    OID aristaEntBgp4V2PeerLocalAddrType = new OID(new int[] { 1, 3, 6, 1, 4, 1, 30065, 4, 1, 1, 2, 1, 2});
    /**
     * Arista columns end in the same arcs as the bgp4V2 ones above. Only the prefix differs, and
     * its 30065 equals ARISTA_PEN.
     */
    OID aristaEntBgp4V2PeerLocalAddr = new OID(new int[] { 1, 3, 6, 1, 4, 1, 30065, 4, 1, 1, 2, 1, 3});
    OID aristaEntBgp4V2PeerLocalAs = new OID(new int[] { 1, 3, 6, 1, 4, 1, 30065, 4, 1, 1, 2, 1, 7});
    OID aristaEntBgp4V2PeerLocalIdentifier = new OID(new int[] { 1, 3, 6, 1, 4, 1, 30065, 4, 1, 1, 2, 1, 8});
    OID aristaEntBgp4V2PeerRemoteAs = new OID(new int[] { 1, 3, 6, 1, 4, 1, 30065, 4, 1, 1, 2, 1, 10});
    OID aristaEntBgp4V2PeerRemoteIdentifier = new OID(new int[] { 1, 3, 6, 1, 4, 1, 30065, 4, 1, 1, 2, 1, 11});
    OID aristaEntBgp4V2PeerState = new OID(new int[] { 1, 3, 6, 1, 4, 1, 30065, 4, 1, 1, 2, 1, 13});

    // OSPF neighbors
    OID ospfv3RouterId = new OID(new int[] {1, 3, 6, 1, 2, 1, 191, 1, 1, 1, 0});
    /**
     * ospfv3RouterId is a scalar ending in .0. The neighbour fields below are columns of the
     * 191.1.9 table.
     */
    OID ospfv3NbrAddressType = new OID(new int[] { 1, 3, 6, 1, 2, 1, 191, 1, 9, 1, 4});
    OID ospfv3NbrAddress = new OID(new int[] { 1, 3, 6, 1, 2, 1, 191, 1, 9, 1, 5});
    OID ospfv3NbrState = new OID(new int[] { 1, 3, 6, 1, 2, 1, 191, 1, 9, 1, 8});
    OID ospfv3NbrIfId = new OID(new int[] { 1, 3, 6, 1, 2, 1, 191, 1, 9, 1, 12});
    /**
     * OSPF-MIB neighbour states run in order from down(1) to full(8), with twoWay at 4.
     */
    int OSPF_NBR_STATE_TWO_WAY = 4;

    /**
     * Ten is the arc count of an IP-MIB ipAddressPrefixTable column OID, 1.3.6.1.2.1.4.32.1.N,
     * which is the part of an ipAddressPrefix row pointer before the prefix index.
     */
    int IP_ADDRESS_PREFIX_TABLE_ROW_OID_SIZE = 10;
    
    /**
     * Every entry is a scalar: each SnmpConst OID here ends in .0, so one GET of this list returns
     * one value per binding. Each binding holds only an OID with SNMP4J's Null value, and List.of
     * makes the list itself immutable.
     */
    List<VariableBinding> requestVars = List.of(
        new VariableBinding(SnmpConstants.sysDescr), 
        new VariableBinding(SnmpConstants.sysObjectID),
        new VariableBinding(SnmpConstants.sysName),
        new VariableBinding(SnmpConstants.sysLocation),
        new VariableBinding(SnmpConstants.sysServices),
        new VariableBinding(SnmpConst.ipForwarding),
        new VariableBinding(SnmpConst.ifNumber),
        new VariableBinding(SnmpConst.dot1dBaseBridgeAddress),
        new VariableBinding(SnmpConst.dot1dBaseNumPorts),
        new VariableBinding(SnmpConst.inetCidrRouteNumber),
        new VariableBinding(SnmpConst.ipCidrRouteNumber),
        new VariableBinding(SnmpConst.ipv6RouteNumber),
        new VariableBinding(SnmpConst.lldpLocChassisId),
        new VariableBinding(SnmpConst.lldpLocSysCapEnabled)
    );
    
    /**
     * This is kept out of requestVars, so a request built only from that list does not ask for the
     * STP version.
     */
    VariableBinding dot1dStpVersionVar = new VariableBinding(SnmpConst.dot1dStpVersion);
    
    /**
     * This single binding is also outside requestVars and asks only for the VLAN count scalar.
     */
    VariableBinding dot1qNumVlansVar = new VariableBinding(SnmpConst.dot1qNumVlans);
    
    /**
     * This binding uses SNMP4J's own snmpEngineID constant rather than an OID defined in this
     * interface.
     */
    VariableBinding engineIdVar = new VariableBinding(SnmpConstants.snmpEngineID);
    
}
