/*
 * Accepts BMP Statistics Report messages without decoding them. It consumes the whole body and
 * returns an empty StatsReportsMessage.
 */
package com.lanvovel.updater.agent.bgp.parser;

import io.netty.buffer.ByteBuf;

import org.opendaylight.protocol.bmp.spi.parser.BmpMessageParser;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.StatsReportsMessageBuilder;
import org.opendaylight.yangtools.yang.binding.Notification;

public class SkipStatisticsReportParser implements BmpMessageParser {

    /**
     * Statistics Report's BMP message type number.
     */
    private static final int MESSAGE_TYPE = 1;

    @Override
    public Notification<?> parseMessage(final ByteBuf bytes) {
        // The counters are dropped; every readable byte is skipped.
        bytes.skipBytes(bytes.readableBytes());
        return new StatsReportsMessageBuilder().build();
    }

    public int getBmpMessageType() {
        return MESSAGE_TYPE;
    }
}
