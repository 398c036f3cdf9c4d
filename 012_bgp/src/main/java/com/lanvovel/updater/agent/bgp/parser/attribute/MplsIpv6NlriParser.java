/*
 * Decodes MPLS-labeled IPv6 NLRI from MP_REACH and MP_UNREACH attributes into the library's IPv6
 * destination model. Both parseNlri overloads delegate to one prefixes loop that, per entry, reads
 * an optional path ID, a length byte, the label stack and the prefix bits until the buffer is
 * empty. The list is then wrapped as advertized or withdrawn routes. TYPE is both the IPv6/MPLS
 * table key and what the add-path check consults.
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
import org.opendaylight.protocol.bgp.parser.spi.PathIdUtil;
import org.opendaylight.protocol.bgp.parser.spi.PeerSpecificParserConstraint;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.ipv6.prefixes.DestinationIpv6;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.ipv6.prefixes.DestinationIpv6Builder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.ipv6.prefixes.destination.ipv6.Ipv6Prefixes;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.ipv6.prefixes.destination.ipv6.Ipv6PrefixesBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.update.attributes.mp.reach.nlri.advertized.routes.destination.type.DestinationIpv6CaseBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.BgpTableType;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.reach.MpReachNlriBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.unreach.MpUnreachNlriBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.reach.mp.reach.nlri.AdvertizedRoutesBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.unreach.mp.unreach.nlri.WithdrawnRoutesBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.Ipv6AddressFamily;

public class MplsIpv6NlriParser implements NlriParser {

    /**
     * Pairs the IPv6 AFI with the local MPLS SAFI marker; prefixes asks the peer constraint
     * whether add-path is on for exactly this pair.
     */
    public static final BgpTableType TYPE = new BgpTableTypeImpl(Ipv6AddressFamily.VALUE, MplsSubsequentAddressFamily.VALUE);

    @Override
    public void parseNlri(ByteBuf nlri, MpReachNlriBuilder builder, PeerSpecificParserConstraint constraint) throws BGPParsingException {
        // prefixes runs before setAdvertizedRoutes, so a BGPParsingException leaves the builder
        // without advertized routes from this call.
        builder.setAdvertizedRoutes(new AdvertizedRoutesBuilder()
                .setDestinationType(new DestinationIpv6CaseBuilder().setDestinationIpv6(prefixes(nlri, constraint, true)).build())
                .build());
    }

    @Override
    public void parseNlri(ByteBuf nlri, MpUnreachNlriBuilder builder, PeerSpecificParserConstraint constraint) throws BGPParsingException {
        // Fully qualified because the withdrawn-routes DestinationIpv6CaseBuilder shares its
        // simple name with the imported advertized-routes one.
        builder.setWithdrawnRoutes(new WithdrawnRoutesBuilder()
                .setDestinationType(new org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.update.attributes.mp.unreach.nlri.withdrawn.routes.destination.type.DestinationIpv6CaseBuilder().setDestinationIpv6(prefixes(nlri, constraint, false)).build())
                .build());
    }

    private static DestinationIpv6 prefixes(final ByteBuf nlri, final PeerSpecificParserConstraint constraint, boolean isReachNlri) throws BGPParsingException {
        final List<Ipv6Prefixes> prefixes = new ArrayList<>();

        // Checked once per call, so every entry in this buffer is read either with or without a
        // leading path ID.
        final boolean multiplePathSupported = MultiPathSupportUtil.isTableTypeSupported(constraint, TYPE);
        while (nlri.isReadable()) {
            final Ipv6PrefixesBuilder prefixesBuilder = new Ipv6PrefixesBuilder();
            if (multiplePathSupported) {
                prefixesBuilder.setPathId(PathIdUtil.readPathId(nlri));
            }

            // The length byte covers labels plus prefix; the value skipMplsLabels returns after
            // stepping over the labels is taken off. If it accounts for 24 bits, a length byte of
            // 88 leaves a /64.
            final int mask = nlri.readUnsignedByte() - BgpUtils.skipMplsLabels(nlri, isReachNlri);
            // Negative when the label part exceeds the length byte, above 128 when wider than
            // IPv6; either aborts the whole NLRI and drops entries already read.
            if ((mask < 0) || (mask > 128)) {
                throw new BGPParsingException("Invalid IPv6 mask: " + mask);
            }
            // Reading the prefix must advance the buffer for the loop to end; an empty buffer
            // yields an empty prefix list rather than an error.
            prefixesBuilder.setPrefix(BgpUtils.prefix6ForByteBuf(nlri, mask));
            prefixes.add(prefixesBuilder.build());
        }
        return new DestinationIpv6Builder().setIpv6Prefixes(prefixes).build();
    }
}
