/*
 * Reads and writes the next-hop field of a VPN IPv4 route. Parsing accepts a bare 4-byte address
 * or the 12-byte form of an 8-byte route distinguisher followed by the address. Serializing always
 * writes the 12-byte form with eight zero bytes.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import org.opendaylight.bgp.concepts.NextHopUtil;
import org.opendaylight.protocol.bgp.parser.spi.NextHopParserSerializer;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.CNextHop;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.Ipv4NextHopCase;

/**
 * Parser for MP_REACH_NLRI next hop for MPLS-VPN of IPv4 type. This is the same as Ipv4 Next hop but
 * contains attached 8 zero bytes.
 *
 */
public class VpnIpv4NextHopParserSerializer implements NextHopParserSerializer {

    private static final int VPN_IP4_LENGTH = 12;

    @Override
    public CNextHop parseNextHop(final ByteBuf buffer) {
        final int readable = buffer.readableBytes();
        // The layout is chosen from all readable bytes, so the caller must pass a buffer holding
        // only the next hop.
        switch (readable) {
            case 4:
                break;
            case VPN_IP4_LENGTH:
                // The 8 leading bytes are discarded without checking that they are zero.
                buffer.skipBytes(8);
                break;
            default:
                // Any other length, such as 16, is rejected; the message names only 12 although 4
                // is also accepted.
                throw new IllegalArgumentException(
                        String.format("Length of byte array for VPN-IPv4 NEXT_HOP should be %s, but is %s", VPN_IP4_LENGTH,
                                readable));
        }
        return NextHopUtil.parseNextHopIpv4(buffer);
    }

    @Override
    public void serializeNextHop(final CNextHop cNextHop, final ByteBuf byteAggregator) {
        Preconditions.checkArgument(cNextHop instanceof Ipv4NextHopCase, "cNextHop is not a Ipv4 NextHop object.");

        // These zeros plus the 4-byte address give the 12-byte form that parseNextHop accepts.
        byteAggregator.writeZero(8);

        NextHopUtil.serializeNextHop(cNextHop, byteAggregator);
    }
}
