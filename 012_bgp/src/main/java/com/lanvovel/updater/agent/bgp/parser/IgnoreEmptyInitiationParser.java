/*
 * Parses BMP Initiation messages by delegating to the library InitiationHandler, except when the
 * body is empty. In that case it returns an empty InitiationMessage instead of handing zero bytes
 * to the handler. It reports the handler's own message type so it can be registered in that
 * handler's slot.
 */
package com.lanvovel.updater.agent.bgp.parser;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import org.opendaylight.protocol.bmp.parser.message.InitiationHandler;
import org.opendaylight.protocol.bmp.spi.parser.BmpDeserializationException;
import org.opendaylight.protocol.bmp.spi.parser.BmpMessageParser;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.InitiationMessageBuilder;
import org.opendaylight.yangtools.yang.binding.Notification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgnoreEmptyInitiationParser implements BmpMessageParser {

    private static final Logger LOG = LoggerFactory.getLogger(IgnoreEmptyInitiationParser.class);

    /**
     * The wrapped handler; it does all real parsing and supplies the message type.
     */
    private final InitiationHandler origin;

    public IgnoreEmptyInitiationParser(InitiationHandler origin) {
        this.origin = origin;
    }

    @Override
    public Notification<?> parseMessage(final ByteBuf bytes) throws BmpDeserializationException {
        // A null buffer fails with IllegalArgumentException before any parsing.
        Preconditions.checkArgument(bytes != null);
        // Only a body with at least one readable byte reaches the handler.
        if (bytes.isReadable()) {
            final Notification<?> msg = origin.parseMessageBody(bytes);
            LOG.trace("Parsed BMP message: {}", msg);
            return msg;
        } else {
            LOG.trace("Empty Initiation message");
            return new InitiationMessageBuilder().build();
        }
    }

    /**
     * Mirrors the wrapped handler's type rather than defining its own constant.
     */
    public int getBmpMessageType() {
        return origin.getBmpMessageType();
    }
}
