/*
 * Serves as an NLRI parser for any AFI/SAFI pair by only trace-logging the raw reach or unreach
 * NLRI bytes as hex, tagged with the AFI and SAFI given at construction; neither builder is
 * changed.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opendaylight.protocol.bgp.parser.spi.NlriParser;
import org.opendaylight.protocol.bgp.parser.spi.PeerSpecificParserConstraint;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.reach.MpReachNlriBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.unreach.MpUnreachNlriBuilder;

public class LogNlriParser implements NlriParser {

    private static final Log log = LogFactory.getLog(LogNlriParser.class);

    private final String logPrefix;

    public LogNlriParser(int afi, int safi) {
        // Built once so each log line starts with, for example, "1/128: " for afi 1 and safi 128.
        logPrefix = afi + "/" + safi + ": ";
    }

    @Override
    public void parseNlri(final ByteBuf nlri, final MpReachNlriBuilder builder, PeerSpecificParserConstraint constraint) {
        // The guard skips building the hex string when trace is off; hexDump covers the readable
        // bytes without moving the reader index, so the buffer is left as received.
        if (log.isTraceEnabled()) {
            log.trace("MP_REACH_NLRI " + logPrefix + ByteBufUtil.hexDump(nlri));
        }
    }

    @Override
    public void parseNlri(final ByteBuf nlri, final MpUnreachNlriBuilder builder, PeerSpecificParserConstraint constraint) {
        if (log.isTraceEnabled()) {
            log.trace("MP_UNREACH_NLRI " + logPrefix + ByteBufUtil.hexDump(nlri));
        }
    }
}
