/*
 * Supplies an attribute parser under path attribute type code 32 whose parseAttribute returns at
 * once, reading nothing from the buffer and setting nothing on the builder.
 */
package com.lanvovel.updater.agent.bgp.parser.attribute;

import io.netty.buffer.ByteBuf;

import org.opendaylight.protocol.bgp.parser.spi.AbstractAttributeParser;
import org.opendaylight.protocol.bgp.parser.spi.PeerSpecificParserConstraint;
import org.opendaylight.protocol.bgp.parser.spi.RevisedErrorHandling;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.path.attributes.AttributesBuilder;

public class LargeCommunityAttrParser extends AbstractAttributeParser {

    public static final int TYPE = 32;

    @Override
    public void parseAttribute(ByteBuf bytes, AttributesBuilder builder, RevisedErrorHandling revisedErrorHandling, PeerSpecificParserConstraint constraint) {
    }
}
