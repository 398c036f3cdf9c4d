/*
 * Registers custom parsers with an OpenDaylight BGP extension context. These cover four BGP
 * message types, a subsequent address family for MPLS labelled routes under SAFI 4, and NLRI
 * parsers for MPLS and MPLS VPN routes over IPv4 and IPv6. Each NLRI parser is paired with a
 * next-hop parser and the next-hop case it produces. start collects every Registration into one
 * list and returns it, so the caller owns the handles and can close them together.
 */
package com.lanvovel.updater.agent.bgp.parser;

import com.lanvovel.updater.agent.bgp.parser.attribute.MplsIpv4NlriParser;
import com.lanvovel.updater.agent.bgp.parser.attribute.MplsIpv6NlriParser;
import com.lanvovel.updater.agent.bgp.parser.attribute.MplsSubsequentAddressFamily;
import com.lanvovel.updater.agent.bgp.parser.attribute.MplsVpnIpv4NlriParser;
import com.lanvovel.updater.agent.bgp.parser.attribute.MplsVpnIpv6NlriParser;
import com.lanvovel.updater.agent.bgp.parser.attribute.VpnIpv4NextHopParserSerializer;
import com.lanvovel.updater.agent.bgp.parser.attribute.VpnIpv6NextHopParserSerializer;

import java.util.ArrayList;
import java.util.List;

import org.opendaylight.protocol.bgp.inet.codec.nexthop.Ipv4NextHopParserSerializer;
import org.opendaylight.protocol.bgp.inet.codec.nexthop.Ipv6NextHopParserSerializer;
import org.opendaylight.protocol.bgp.parser.spi.AddressFamilyRegistry;
import org.opendaylight.protocol.bgp.parser.spi.BGPExtensionProviderActivator;
import org.opendaylight.protocol.bgp.parser.spi.BGPExtensionProviderContext;
import org.opendaylight.protocol.bgp.parser.spi.SubsequentAddressFamilyRegistry;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.Ipv4NextHopCase;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.Ipv6NextHopCase;
import org.opendaylight.yangtools.concepts.Registration;

/**
 * Registers the extended BGP message and NLRI parsers.
 */
public class ExtendedBgpActivator implements BGPExtensionProviderActivator {

	/**
	 * SAFI value under which the MPLS subsequent address family is registered.
	 */
	private static final int MPLS_SAFI = 4;

	/**
	 * Builds every registration and returns them all so the caller can close them when the
	 * extension stops. Each registration must be added to regs.
	 */
	@Override
	public List<Registration> start(final BGPExtensionProviderContext context) {
		// Every registration must land in this list, or the caller has no handle to unregister it
		// later.
		final List<Registration> regs = new ArrayList<>();

		// BGP message types: 1 = OPEN, 3 = NOTIFICATION, 4 = KEEPALIVE, 5 = ROUTE-REFRESH
		regs.add(context.registerMessageParser(1,
				new BgpOpenMessageParserExt(context.getParameterRegistry())));
		regs.add(context.registerMessageParser(3,
				new BgpNotificationMessageParserExt()));
		regs.add(context.registerMessageParser(4,
				new BgpKeepAliveMessageParserExt()));
		final AddressFamilyRegistry afiReg = context.getAddressFamilyRegistry();
		final SubsequentAddressFamilyRegistry safiReg = context.getSubsequentAddressFamilyRegistry();
		// The ROUTE-REFRESH parser is handed both registries from this context.
		regs.add(context.registerMessageParser(5,
				new BgpRouteRefreshMessageParserExt(afiReg, safiReg)));

		// The MPLS SAFI is registered before the NLRI parsers, each of which is keyed by an AFI
		// and SAFI pair read from its parser's TYPE.
		regs.add(context.registerSubsequentAddressFamily(MplsSubsequentAddressFamily.VALUE, MPLS_SAFI));

		// Plain MPLS routes reuse the library's standard IPv4 and IPv6 next-hop parsers.
		regs.add(context.registerNlriParser(MplsIpv4NlriParser.TYPE.getAfi(),
				MplsIpv4NlriParser.TYPE.getSafi(), new MplsIpv4NlriParser(), new Ipv4NextHopParserSerializer(),
				Ipv4NextHopCase.class));
		regs.add(context.registerNlriParser(MplsIpv6NlriParser.TYPE.getAfi(),
				MplsIpv6NlriParser.TYPE.getSafi(), new MplsIpv6NlriParser(), new Ipv6NextHopParserSerializer(),
				Ipv6NextHopCase.class));
		// VPN routes use their own next-hop parsers but still yield the ordinary IPv4 or IPv6
		// next-hop case.
		regs.add(context.registerNlriParser(MplsVpnIpv4NlriParser.TYPE.getAfi(),
				MplsVpnIpv4NlriParser.TYPE.getSafi(), new MplsVpnIpv4NlriParser(),
				new VpnIpv4NextHopParserSerializer(), Ipv4NextHopCase.class));
		regs.add(context.registerNlriParser(MplsVpnIpv6NlriParser.TYPE.getAfi(),
				MplsVpnIpv6NlriParser.TYPE.getSafi(), new MplsVpnIpv6NlriParser(),
				new VpnIpv6NextHopParserSerializer(), Ipv6NextHopCase.class));

		return regs;
	}

}
