/*
 * Parses BMP Route Monitoring bodies. It reads the per-peer header, then decodes the remaining
 * bytes as a BGP message through the shared message registry. An UPDATE becomes the message's
 * Update, and any other message type is attached as a RouteMonitoringExt augmentation. If BGP
 * decoding throws, it logs the error and discards the rest of the buffer. It still returns a
 * message holding the peer header, so one bad UPDATE does not fail the whole BMP stream.
 */
package com.lanvovel.updater.agent.bgp.parser;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import org.opendaylight.protocol.bgp.parser.BGPDocumentedException;
import org.opendaylight.protocol.bgp.parser.BGPError;
import org.opendaylight.protocol.bgp.parser.BGPParsingException;
import org.opendaylight.protocol.bgp.parser.spi.MessageRegistry;
import org.opendaylight.protocol.bmp.parser.message.RouteMonitoringMessageHandler;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.UpdateMessage;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.RouteMonitoringMessage;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.RouteMonitoringMessageBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.route.monitoring.message.Update;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.route.monitoring.message.UpdateBuilder;
import org.opendaylight.yangtools.yang.binding.Notification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteMonitoringMessageParser extends RouteMonitoringMessageHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RouteMonitoringMessageParser.class);

    /**
     * The parser keeps its own reference to the registry passed to the superclass constructor and
     * uses it in parseMessageBody.
     */
    private final MessageRegistry msgRegistry;

    public RouteMonitoringMessageParser(MessageRegistry bgpMessageRegistry) {
        super(bgpMessageRegistry);
        this.msgRegistry = bgpMessageRegistry;
    }

    /**
     * Order matters: the per-peer header must be consumed before the registry sees the buffer,
     * which then starts at the BGP message.
     */
    @Override
    public RouteMonitoringMessage parseMessageBody(final ByteBuf bytes) {
        // builder starts with the per-peer header
        final RouteMonitoringMessageBuilder routeBuilder = new RouteMonitoringMessageBuilder().setPeerHeader(parsePerPeerHeader(bytes));
        try {
            final Notification<?> message = this.msgRegistry.parseMessage(bytes, null);
            // A null result fails with NullPointerException, which neither catch below handles.
            Objects.requireNonNull(message, "UpdateMessage may not be null");
            if (message instanceof UpdateMessage) {
                // Copies the UPDATE's fields into the BMP Update container.
                final Update update = new UpdateBuilder((UpdateMessage) message).build();
                routeBuilder.setUpdate(update);
            } else {
                // Not an UpdateMessage, keep it as an augmentation
                LOG.trace("An instance of UpdateMessage is required, actual: " + message.getClass().getName());
                routeBuilder.addAugmentation(new RouteMonitoringExtImpl(message));
            }
        } catch (final BGPDocumentedException e) {
            // A malformed or optional attribute error whose cause carries a message is logged only
            // at debug, without the stack trace. Any other documented error is logged at error
            // level.
            if (((BGPError.MALFORMED_ATTR_LIST == e.getError()) || (BGPError.OPT_ATTR_ERROR == e.getError())) && ((e.getCause() != null) && (e.getCause().getMessage() != null))) {
                // Attribute parse error, log without stack trace
                LOG.debug("Invalid UpdateMessage attributes: " + e.getCause());
            } else {
                // The stack trace is included only when debug is on; otherwise just the exception
                // message is logged.
                if (LOG.isDebugEnabled()) {
                    LOG.error("Invalid UpdateMessage", e);
                } else {
                    LOG.error("Invalid UpdateMessage. " + e.getMessage());
                }
            }
            // Discard the rest of the message
            bytes.skipBytes(bytes.readableBytes());
        } catch (final BGPParsingException e) {
            // Non-documented parsing failures always log the stack trace.
            LOG.error("UpdateMessage parsing failed", e);
            // Discard the rest of the message
            bytes.skipBytes(bytes.readableBytes());
        }
        // On either failure the result holds the peer header and no Update.
        return routeBuilder.build();
    }
}
