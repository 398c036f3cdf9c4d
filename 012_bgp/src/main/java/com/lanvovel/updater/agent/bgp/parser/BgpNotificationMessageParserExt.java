/*
 * Parses a NOTIFICATION body into a Notify message: the first two bytes become the error code and
 * subcode, and anything after them becomes the data field. A body shorter than two bytes is not
 * rejected; it is logged and given fixed codes instead.
 */
package com.lanvovel.updater.agent.bgp.parser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opendaylight.protocol.bgp.parser.spi.MessageParser;
import org.opendaylight.protocol.bgp.parser.spi.PeerSpecificParserConstraint;
import org.opendaylight.protocol.util.ByteArray;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.Notify;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.NotifyBuilder;
import org.opendaylight.yangtools.yang.binding.Notification;
import org.opendaylight.yangtools.yang.common.Uint8;

public class BgpNotificationMessageParserExt implements MessageParser {

    private static final Log log = LogFactory.getLog(BgpNotificationMessageParserExt.class);
    /**
     * One byte each for error code and subcode.
     */
    private static final int ERROR_SIZE = Byte.BYTES + Byte.BYTES;

    @Override
    public Notification<?> parseMessageBody(final ByteBuf body,  final int messageLength,
                                         PeerSpecificParserConstraint constraint) {
        final NotifyBuilder builder = new NotifyBuilder();
        Uint8 errorCode;
        Uint8 errorSubcode;

        // For a short body, code 1 and subcode 0 are used and no bytes are read, so a lone byte
        // falls through to data; a one-byte body 0x06 yields code 1, subcode 0, data [0x06]. The
        // warning prints messageLength, not the readable count.
        if (body.readableBytes() < ERROR_SIZE) {
            log.warn("Notification message too small: " + messageLength);
            errorCode = Uint8.ONE;
            errorSubcode = Uint8.ZERO;
        }
        else {
            errorCode = Uint8.valueOf(body.readUnsignedByte());
            errorSubcode = Uint8.valueOf(body.readUnsignedByte());
        }

        builder.setErrorCode(errorCode).setErrorSubcode(errorSubcode);
        if (body.isReadable()) {
            builder.setData(ByteArray.readAllBytes(body));
        }

        final Notify result = builder.build();

        // The hex dump is built only when debug is on; data is null when nothing followed the
        // codes.
        if (log.isDebugEnabled()) {
            log.debug(String.format("BGP Notification message was parsed: errCode=%d, errSubcode=%d, data=%s",
                    errorCode.intValue(), errorSubcode.intValue(),
                    (result.getData() != null) ? ByteBufUtil.hexDump(result.getData()) : null));
        }

        return result;
    }
}
