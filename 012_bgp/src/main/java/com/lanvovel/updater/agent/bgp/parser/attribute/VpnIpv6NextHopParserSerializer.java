/*
 * Reads and writes the next-hop field of a VPN IPv6 route, where each IPv6 address is preceded by
 * an 8-byte route distinguisher. Parsing picks the layout by the readable byte count: 24 bytes
 * give a global address and 48 give global plus link-local. Any other length goes to the library's
 * plain next-hop parser. Serializing emits 24 or 48 bytes depending on whether a link-local
 * address is set, so its output falls into the first two parse cases.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import org.opendaylight.bgp.concepts.NextHopUtil;
import org.opendaylight.protocol.bgp.parser.spi.NextHopParserSerializer;
import org.opendaylight.protocol.util.Ipv6Util;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.CNextHop;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.Ipv6NextHopCase;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.Ipv6NextHopCaseBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.ipv6.next.hop._case.Ipv6NextHop;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.ipv6.next.hop._case.Ipv6NextHopBuilder;

/**
 * Parser for MP_REACH_NLRI next hop for MPLS-VPN of IPv6 type. This is the same as Ipv6 Next hop but
 * contains attached 8 zero bytes.
 *
 */
public class VpnIpv6NextHopParserSerializer implements NextHopParserSerializer {

    private static final int VPN_IP6_LENGTH = 24;

    @Override
    public CNextHop parseNextHop(final ByteBuf buffer) {
        final int readable = buffer.readableBytes();
        // As in the IPv4 variant, the whole buffer must be just the next hop, since its size
        // selects the layout.
        switch (readable) {
            case VPN_IP6_LENGTH:
                buffer.skipBytes(8);
                return NextHopUtil.parseNextHopIpv6(buffer);
            case 48:
                return parseNextHopFullVpnIpv6(buffer);
            default:
                // Other lengths, such as a plain 16-byte address, are left to
                // NextHopUtil.parseNextHop, which decides what it accepts.
                return NextHopUtil.parseNextHop(buffer);
        }
    }

    @Override
    public void serializeNextHop(final CNextHop cNextHop, final ByteBuf byteAggregator) {
        // The case type, the next hop and its global address are all required; a missing
        // link-local address is allowed and only shortens the output.
        Preconditions.checkArgument(cNextHop instanceof Ipv6NextHopCase, "nextHop is not a Ipv6 NextHop object.");
        final Ipv6NextHopCase nhc = (Ipv6NextHopCase) cNextHop;
        final Ipv6NextHop nh6 = nhc.getIpv6NextHop();
        Preconditions.checkArgument(nh6 != null, "Ipv6 Next Hop is missing.");
        Preconditions.checkArgument(nh6.getGlobal() != null, "Ipv6 Next Hop is missing Global address.");

        // 8 zero bytes plus the 16-byte global address make 24 bytes, the first parse case.
        byteAggregator.writeZero(8);
        byteAggregator.writeBytes(Ipv6Util.bytesForAddress(nh6.getGlobal()));

        if (nh6.getLinkLocal() != null) {
            // The second distinguisher and address pair brings the total to 48 bytes, the layout
            // parseNextHopFullVpnIpv6 reads.
            byteAggregator.writeZero(8);
            byteAggregator.writeBytes(Ipv6Util.bytesForAddress(nh6.getLinkLocal()));
        }
    }

    /**
     * Reads two distinguisher and address pairs in order and discards both distinguishers: bytes
     * 0-7 skipped, 8-23 global, 24-31 skipped, 32-47 link-local.
     */
    private static CNextHop parseNextHopFullVpnIpv6(ByteBuf buffer) {
        final Ipv6NextHopBuilder bld = new Ipv6NextHopBuilder();
        buffer.skipBytes(8);
        bld.setGlobal(Ipv6Util.addressForByteBuf(buffer));

        buffer.skipBytes(8);
        bld.setLinkLocal(Ipv6Util.addressForByteBuf(buffer));
        return new Ipv6NextHopCaseBuilder().setIpv6NextHop(bld.build()).build();
    }
}
