/*
 * Parses a KEEPALIVE body by discarding whatever bytes it holds and returning one shared, prebuilt
 * Keepalive message; nothing is validated and no exception is raised.
 */
package com.lanvovel.updater.agent.bgp.parser;

import io.netty.buffer.ByteBuf;

import org.opendaylight.protocol.bgp.parser.BGPDocumentedException;
import org.opendaylight.protocol.bgp.parser.spi.MessageParser;
import org.opendaylight.protocol.bgp.parser.spi.PeerSpecificParserConstraint;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.Keepalive;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.KeepaliveBuilder;
import org.opendaylight.yangtools.yang.binding.Notification;

public class BgpKeepAliveMessageParserExt implements MessageParser {

    /**
     * Built once; a Keepalive carries no fields, so one instance serves every message.
     */
    private static final Keepalive KEEPALIVE_MSG = new KeepaliveBuilder().build();

    @Override
    public Notification<?> parseMessageBody(final ByteBuf body, final int messageLength, PeerSpecificParserConstraint constraint)
            throws BGPDocumentedException {
        // Drains any payload so the buffer is left fully read.
        if (body.isReadable()) {
            body.skipBytes(body.readableBytes());
        }
        return KEEPALIVE_MSG;
    }

}
