/*
 * Decodes MPLS VPN IPv4 NLRI into this package's DestinationMplsVpnIpv4CaseImpl rather than a
 * library destination case. For each entry, prefixes reads an optional 4-byte path ID, the length
 * byte, the labels, an 8-byte route distinguisher and the prefix, building one
 * MplsVpnIpv4PrefixImpl. Both parseNlri overloads then place the resulting destination into
 * advertized or withdrawn routes.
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
import org.opendaylight.protocol.util.Ipv4Util;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv4Prefix;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.BgpTableType;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.destination.DestinationType;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.reach.MpReachNlriBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.unreach.MpUnreachNlriBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.reach.mp.reach.nlri.AdvertizedRoutesBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.unreach.mp.unreach.nlri.WithdrawnRoutesBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.Ipv4AddressFamily;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.MplsLabeledVpnSubsequentAddressFamily;

public class MplsVpnIpv4NlriParser implements NlriParser {

    /**
     * The IPv4 AFI with the library's labeled-VPN SAFI; this is the pair checked for add-path
     * support.
     */
    public static final BgpTableType TYPE = new BgpTableTypeImpl(Ipv4AddressFamily.VALUE, MplsLabeledVpnSubsequentAddressFamily.VALUE);

    @Override
    public void parseNlri(ByteBuf nlri, MpReachNlriBuilder builder, PeerSpecificParserConstraint constraint) throws BGPParsingException {
        // prefixes runs before setAdvertizedRoutes, so a parsing failure leaves the builder
        // without advertized routes from this call.
        builder.setAdvertizedRoutes(new AdvertizedRoutesBuilder()
                .setDestinationType(prefixes(nlri, constraint, true))
                .build());
    }

    @Override
    public void parseNlri(ByteBuf nlri, MpUnreachNlriBuilder builder, PeerSpecificParserConstraint constraint) throws BGPParsingException {
        builder.setWithdrawnRoutes(new WithdrawnRoutesBuilder()
                .setDestinationType(prefixes(nlri, constraint, false))
                .build());

    }

    private static DestinationType prefixes(final ByteBuf nlri, final PeerSpecificParserConstraint constraint, boolean isReachNlri) throws BGPParsingException {
        final List<MplsVpnIpv4Prefix> prefixes = new ArrayList<>();

        final boolean multiplePathSupported = MultiPathSupportUtil.isTableTypeSupported(constraint, TYPE);
        while (nlri.isReadable()) {
            // Without add-path the path ID is 0, which MplsVpnIpv4PrefixImpl.toString then leaves
            // out.
            final int pathId = multiplePathSupported ? nlri.readInt() : 0;

            int length = nlri.readUnsignedByte();
            // The length byte counts bits for labels, RD and prefix together, so the 64 RD bits
            // are removed up front even though the RD is read after the labels.
            length -= 8 * 8; // 8 bytes RD

            // Example: a length byte of 112 minus 64 leaves 48; if the label accounting is 24
            // bits, the prefix length is 24.
            length -= BgpUtils.skipMplsLabels(nlri, isReachNlri);

            // Below 0 when RD and labels outrun the length byte, over 32 when wider than IPv4;
            // either aborts the whole NLRI.
            if ((length < 0) || (length > 32)) {
                throw new BGPParsingException("Invalid IPv4 mask: " + length);
            }

            // The RD is kept as one raw 64-bit value, its type and fields not split apart.
            final long rd = nlri.readLong();
            final Ipv4Prefix prefix = Ipv4Util.prefixForByteBuf(nlri, length);
            prefixes.add(new MplsVpnIpv4PrefixImpl(pathId, prefix, rd));
        }

        // An empty buffer still yields a destination holding an empty list.
        return new DestinationMplsVpnIpv4CaseImpl(prefixes);
    }
}
