/*
 * Parses BGP path attributes in two passes. First parseAttributes walks each attribute's flags,
 * type, length and value, keeping only the first value of each type that has a registered parser,
 * in a TreeMap. Then those parsers run in ascending type order into one AttributesBuilder, and a
 * treat-as-withdraw error does not stop the remaining parsers. Parsers live in a concurrent map
 * and may be registered at any time. Serializers live in an insertion-ordered map guarded by the
 * registry's lock, and serializeAttribute calls each one in registration order.
 */
package com.lanvovel.updater.agent.bgp.parser;

import com.lanvovel.updater.agent.bgp.parser.attribute.LargeCommunityAttrParser;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opendaylight.protocol.bgp.parser.BGPDocumentedException;
import org.opendaylight.protocol.bgp.parser.BGPError;
import org.opendaylight.protocol.bgp.parser.BGPParsingException;
import org.opendaylight.protocol.bgp.parser.BGPTreatAsWithdrawException;
import org.opendaylight.protocol.bgp.parser.spi.AttributeParser;
import org.opendaylight.protocol.bgp.parser.spi.AttributeRegistry;
import org.opendaylight.protocol.bgp.parser.spi.AttributeSerializer;
import org.opendaylight.protocol.bgp.parser.spi.ParsedAttributes;
import org.opendaylight.protocol.bgp.parser.spi.PeerSpecificParserConstraint;
import org.opendaylight.protocol.bgp.parser.spi.RevisedErrorHandling;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.path.attributes.Attributes;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.path.attributes.AttributesBuilder;
import org.opendaylight.yangtools.concepts.Registration;
import org.opendaylight.yangtools.yang.binding.DataObject;

/**
 * Path attribute registry of the agent. An attribute type without a parser is skipped, whatever
 * its flags say, so a router's private or newer attributes never fail its UPDATE. The first
 * parser registered for a type, and the first serializer for a class, is kept. Known attributes
 * are parsed in the order of their type, once each; a repeated one is skipped.
 */
class NfoAttributeRegistry implements AttributeRegistry {

    private static final Log log = LogFactory.getLog(NfoAttributeRegistry.class);

    /**
     * Attribute flag: the length takes two bytes instead of one.
     */
    private static final int EXTENDED_LENGTH_FLAG = 0x10;

    private final Map<Integer, AttributeParser> parsers = new ConcurrentHashMap<>();
    private final Map<Class<? extends DataObject>, AttributeSerializer> serializers = new LinkedHashMap<>();

    NfoAttributeRegistry() {
        // The constructor's LargeCommunityAttrParser is in place before any registration, so a
        // later parser for the same type is ignored by putIfAbsent.
        parsers.put(LargeCommunityAttrParser.TYPE, new LargeCommunityAttrParser());
    }

    Registration registerAttributeParser(final int attributeType, final AttributeParser parser) {
        parsers.putIfAbsent(attributeType, parser);
        // Closing the Registration removes the entry only while this same parser still holds it,
        // so a registration that lost to an earlier parser leaves that parser in place.
        return () -> parsers.remove(attributeType, parser);
    }

    synchronized Registration registerAttributeSerializer(final Class<? extends DataObject> attributeClass,
            final AttributeSerializer serializer) {
        serializers.putIfAbsent(attributeClass, serializer);
        // As with parsers, closing removes only this serializer, under the same lock that guards
        // registration and serialization.
        return () -> {
            synchronized (NfoAttributeRegistry.this) {
                serializers.remove(attributeClass, serializer);
            }
        };
    }

    @Override
    public ParsedAttributes parseAttributes(final ByteBuf buffer, final PeerSpecificParserConstraint constraint)
            throws BGPDocumentedException, BGPParsingException {
        final Map<Integer, ByteBuf> values = new TreeMap<>();
        while (buffer.isReadable()) {
            final int flags = buffer.readUnsignedByte();
            final int type = buffer.readUnsignedByte();
            // The length takes two bytes when 0x10 is set. With flags 0x50, for example, the next
            // two bytes 0x000C give a 12-byte value; with flags 0x40, one byte is read.
            final int length = (flags & EXTENDED_LENGTH_FLAG) != 0 ? buffer.readUnsignedShort() : buffer.readUnsignedByte();
            // A length beyond the rest of the buffer fails the whole parse as a malformed
            // attribute list, since the next attribute's start can no longer be found.
            if (length > buffer.readableBytes()) {
                throw new BGPDocumentedException("Attribute " + type + " length " + length + " exceeds the "
                    + buffer.readableBytes() + " bytes left", BGPError.MALFORMED_ATTR_LIST);
            }
            // readSlice shares the bytes with buffer without copying and moves the reader index
            // past them, so unknown and duplicate values are still consumed and the walk stays
            // aligned on the next header.
            final ByteBuf value = buffer.readSlice(length);
            if (!parsers.containsKey(type)) {
                log.debug("Unknown attribute skipped: type " + type + ", length " + length);
            } else if (values.putIfAbsent(type, value) != null) {
                log.debug("Duplicate attribute skipped: type " + type);
            }
        }

        final RevisedErrorHandling errorHandling = RevisedErrorHandling.from(constraint);
        final AttributesBuilder builder = new AttributesBuilder();
        BGPTreatAsWithdrawException withdrawCause = null;
        for (Map.Entry<Integer, ByteBuf> e : values.entrySet()) {
            try {
                // Parsers run in type order: types seen as 14, 2, 1 are parsed as 1, 2, 14. A
                // BGPDocumentedException or BGPParsingException from a parser is not caught and
                // ends the parse.
                parsers.get(e.getKey()).parseAttribute(e.getValue(), builder, errorHandling, constraint);
            } catch (BGPTreatAsWithdrawException ex) {
                // The first withdraw exception becomes the cause in ParsedAttributes, and later
                // ones are attached to it with addSuppressed.
                if (withdrawCause == null) {
                    withdrawCause = ex;
                } else {
                    withdrawCause.addSuppressed(ex);
                }
            }
        }
        return new ParsedAttributes(builder.build(), withdrawCause);
    }

    @Override
    public synchronized void serializeAttribute(final Attributes attribute, final ByteBuf byteAggregator) {
        for (AttributeSerializer serializer : serializers.values()) {
            serializer.serializeAttribute(attribute, byteAggregator);
        }
    }
}
