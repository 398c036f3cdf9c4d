/*
 * Wraps the OpenDaylight route-refresh parser with the same fallback as the Open wrapper: a
 * BGPDocumentedException is logged as a warning, the rest of the body is skipped and an empty
 * RouteRefresh is returned, so callers never see that exception.
 */
package com.lanvovel.updater.agent.bgp.parser;

import io.netty.buffer.ByteBuf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opendaylight.protocol.bgp.parser.BGPDocumentedException;
import org.opendaylight.protocol.bgp.parser.impl.message.BGPRouteRefreshMessageParser;
import org.opendaylight.protocol.bgp.parser.spi.AddressFamilyRegistry;
import org.opendaylight.protocol.bgp.parser.spi.MessageParser;
import org.opendaylight.protocol.bgp.parser.spi.PeerSpecificParserConstraint;
import org.opendaylight.protocol.bgp.parser.spi.SubsequentAddressFamilyRegistry;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.RouteRefreshBuilder;
import org.opendaylight.yangtools.yang.binding.Notification;

public class BgpRouteRefreshMessageParserExt implements MessageParser {

    private static final Log log = LogFactory.getLog(BgpRouteRefreshMessageParserExt.class);
    private final BGPRouteRefreshMessageParser parser;

    public BgpRouteRefreshMessageParserExt(final AddressFamilyRegistry afiReg, final SubsequentAddressFamilyRegistry safiReg) {
        // The registries let the inner parser turn the AFI and SAFI numbers in the body into
        // family types.
        this.parser = new BGPRouteRefreshMessageParser(afiReg, safiReg);
    }

    @Override
    public Notification<?> parseMessageBody(final ByteBuf body, final int messageLength,
            PeerSpecificParserConstraint constraint) {
        try {
            return parser.parseMessageBody(body, messageLength, constraint);
        }
        catch (BGPDocumentedException e) {
            log.warn("Route refresh parse failed", e);
        }
        // Only the failure path gets here; skipping covers bytes the inner parser left unread.
        body.skipBytes(body.readableBytes());
        // The returned message has no AFI or SAFI set.
        return new RouteRefreshBuilder().build();
    }

}
