/*
 * Decodes the NLRI field of MP_REACH and MP_UNREACH attributes for the IPv6 MPLS-labelled VPN
 * table into lists of prefix entries. Both parseNlri overloads hand the buffer to prefixes.
 * prefixes reads one entry after another until no bytes remain and wraps them in one destination
 * case. The overloads differ only in whether that case becomes advertised or withdrawn routes.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import com.lanvovel.updater.agent.bgp.BgpUtils;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import org.opendaylight.protocol.bgp.parser.BGPParsingException;
import org.opendaylight.protocol.bgp.parser.BgpTableTypeImpl;
import org.opendaylight.protocol.bgp.parser.spi.MultiPathSupportUtil;
import org.opendaylight.protocol.bgp.parser.spi.NlriParser;
import org.opendaylight.protocol.bgp.parser.spi.PeerSpecificParserConstraint;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv6Prefix;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.BgpTableType;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.destination.DestinationType;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.reach.MpReachNlriBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.unreach.MpUnreachNlriBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.reach.mp.reach.nlri.AdvertizedRoutesBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.unreach.mp.unreach.nlri.WithdrawnRoutesBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.Ipv6AddressFamily;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.MplsLabeledVpnSubsequentAddressFamily;

public class MplsVpnIpv6NlriParser implements NlriParser {

    /**
     * Identifies the IPv6 AFI with the MPLS labelled VPN SAFI; prefixes passes it to the peer
     * constraint to learn whether add-path identifiers precede each entry.
     */
    public static final  BgpTableType     TYPE =
            new BgpTableTypeImpl(Ipv6AddressFamily.VALUE, MplsLabeledVpnSubsequentAddressFamily.VALUE);

    @Override
    public void parseNlri(ByteBuf nlri, MpReachNlriBuilder builder, PeerSpecificParserConstraint constraint) throws BGPParsingException {
        builder.setAdvertizedRoutes(new AdvertizedRoutesBuilder()
                .setDestinationType(prefixes(nlri, constraint, true)).build());
    }

    @Override
    public void parseNlri(ByteBuf nlri, MpUnreachNlriBuilder builder, PeerSpecificParserConstraint constraint) throws BGPParsingException {
        builder.setWithdrawnRoutes(new WithdrawnRoutesBuilder()
                .setDestinationType(prefixes(nlri, constraint, false)).build());
    }

    private static DestinationType prefixes(final ByteBuf nlri, final PeerSpecificParserConstraint constraint, boolean isReachNlri)
            throws BGPParsingException {
        final List<MplsVpnIpv6Prefix> prefixes = new ArrayList<>();
        int pathId = 0;
        // Checked once per call, so within one NLRI either every entry starts with a 4-byte path
        // identifier or none does; without support pathId stays 0 for all entries.
        final boolean multiplePathSupported = MultiPathSupportUtil.isTableTypeSupported(constraint, TYPE);
        while (nlri.isReadable()) {
            if (multiplePathSupported) {
                pathId = nlri.readInt();
            }
            // The length byte counts the bits of labels, route distinguisher and prefix together;
            // 64 bits are removed here for the 8-byte route distinguisher.
            int length = nlri.readUnsignedByte() - Long.SIZE;
            // The flag tells skipMplsLabels whether advertised or withdrawn routes are read, and
            // its result is removed too; for example a length byte of 152 with 24 removed for
            // labels leaves a /64 mask.
            length -= BgpUtils.skipMplsLabels(nlri, isReachNlri);
            // Values outside 0 to 128 cannot be an IPv6 mask, so they are rejected before the
            // route distinguisher and address are read.
            if (length < 0 || length > 128) {
                throw new BGPParsingException("Invalid IPv6 mask: " + length);
            }
            // Kept as the raw 8 bytes, so distinguishers with the top bit set show up as negative
            // longs.
            long rd = nlri.readLong();
            // Receives the mask length left after the subtractions and reads the address part from
            // the buffer.
            Ipv6Prefix prefix = BgpUtils.prefix6ForByteBuf(nlri, length);
            prefixes.add(new MplsVpnIpv6PrefixImpl(pathId, prefix, rd));
        }
        // An empty buffer gives a case holding an empty list rather than an error.
        return new DestinationMplsVpnIpv6CaseImpl(prefixes);
    }

}
