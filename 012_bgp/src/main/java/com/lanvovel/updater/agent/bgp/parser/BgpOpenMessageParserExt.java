/*
 * Wraps the OpenDaylight Open parser so that a malformed OPEN never throws: on
 * BGPDocumentedException it logs a warning, drains the rest of the body and returns an Open with
 * no fields set.
 */
package com.lanvovel.updater.agent.bgp.parser;

import io.netty.buffer.ByteBuf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opendaylight.protocol.bgp.parser.BGPDocumentedException;
import org.opendaylight.protocol.bgp.parser.impl.message.BGPOpenMessageParser;
import org.opendaylight.protocol.bgp.parser.spi.MessageParser;
import org.opendaylight.protocol.bgp.parser.spi.ParameterRegistry;
import org.opendaylight.protocol.bgp.parser.spi.PeerSpecificParserConstraint;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.OpenBuilder;
import org.opendaylight.yangtools.yang.binding.Notification;

public class BgpOpenMessageParserExt implements MessageParser {

    private static final Log log = LogFactory.getLog(BgpOpenMessageParserExt.class);
    private final BGPOpenMessageParser parser;

    public BgpOpenMessageParserExt(final ParameterRegistry reg) {
        // Optional parameters in the body are decoded through the given registry.
        this.parser = new BGPOpenMessageParser(reg);
    }

    @Override
    public Notification<?> parseMessageBody(final ByteBuf body, final int messageLength,
                                         PeerSpecificParserConstraint constraint) {
        try {
            return parser.parseMessageBody(body, messageLength, constraint);
        }
        catch (BGPDocumentedException e) {
            log.warn("Open message parse failed", e);
        }
        // Reached only after a failure; the inner parser may have read part of the body, so the
        // remainder is skipped to leave the buffer fully read.
        body.skipBytes(body.readableBytes());
        return new OpenBuilder().build();
    }
}
