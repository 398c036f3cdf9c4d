/*
 * Accepts BMP Route Mirroring messages without decoding them. It consumes the whole body and
 * returns an empty RouteMirroringMessage.
 */
package com.lanvovel.updater.agent.bgp.parser;

import io.netty.buffer.ByteBuf;

import org.opendaylight.protocol.bmp.spi.parser.BmpMessageParser;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.RouteMirroringMessageBuilder;
import org.opendaylight.yangtools.yang.binding.Notification;

public class SkipRouteMirroringMessageParser implements BmpMessageParser {

    /**
     * Route Mirroring's BMP message type number.
     */
    private static final int MESSAGE_TYPE = 6;

    @Override
    public Notification<?> parseMessage(final ByteBuf bytes) {
        // Consuming every readable byte leaves nothing unread in the body.
        bytes.skipBytes(bytes.readableBytes());
        return new RouteMirroringMessageBuilder().build();
    }

    public int getBmpMessageType() {
        return MESSAGE_TYPE;
    }
}
