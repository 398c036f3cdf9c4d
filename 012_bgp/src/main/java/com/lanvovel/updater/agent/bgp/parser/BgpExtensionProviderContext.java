/*
 * Registry hub for the BGP parser framework: it implements BGPExtensionProviderContext by
 * forwarding most lookups and registrations to one wrapped SimpleBGPExtensionProviderContext,
 * while path attributes go to its own NfoAttributeRegistry. Callers register parsers and
 * serializers through the register methods and later fetch the matching registry through the
 * getters, so a parser must be registered into the same registry it is later looked up from. The
 * attribute getter and the two attribute register methods share attrRegistry. All three registries
 * are created with the instance and never replaced.
 */
package com.lanvovel.updater.agent.bgp.parser;

import org.opendaylight.protocol.bgp.parser.spi.AddressFamilyRegistry;
import org.opendaylight.protocol.bgp.parser.spi.AttributeParser;
import org.opendaylight.protocol.bgp.parser.spi.AttributeRegistry;
import org.opendaylight.protocol.bgp.parser.spi.AttributeSerializer;
import org.opendaylight.protocol.bgp.parser.spi.BGPExtensionProviderContext;
import org.opendaylight.protocol.bgp.parser.spi.BgpPrefixSidTlvParser;
import org.opendaylight.protocol.bgp.parser.spi.BgpPrefixSidTlvRegistry;
import org.opendaylight.protocol.bgp.parser.spi.BgpPrefixSidTlvSerializer;
import org.opendaylight.protocol.bgp.parser.spi.CapabilityParser;
import org.opendaylight.protocol.bgp.parser.spi.CapabilityRegistry;
import org.opendaylight.protocol.bgp.parser.spi.CapabilitySerializer;
import org.opendaylight.protocol.bgp.parser.spi.MessageParser;
import org.opendaylight.protocol.bgp.parser.spi.MessageRegistry;
import org.opendaylight.protocol.bgp.parser.spi.MessageSerializer;
import org.opendaylight.protocol.bgp.parser.spi.NextHopParserSerializer;
import org.opendaylight.protocol.bgp.parser.spi.NlriParser;
import org.opendaylight.protocol.bgp.parser.spi.NlriRegistry;
import org.opendaylight.protocol.bgp.parser.spi.NlriSerializer;
import org.opendaylight.protocol.bgp.parser.spi.ParameterParser;
import org.opendaylight.protocol.bgp.parser.spi.ParameterRegistry;
import org.opendaylight.protocol.bgp.parser.spi.ParameterSerializer;
import org.opendaylight.protocol.bgp.parser.spi.SubsequentAddressFamilyRegistry;
import org.opendaylight.protocol.bgp.parser.spi.extended.community.ExtendedCommunityParser;
import org.opendaylight.protocol.bgp.parser.spi.extended.community.ExtendedCommunityRegistry;
import org.opendaylight.protocol.bgp.parser.spi.extended.community.ExtendedCommunitySerializer;
import org.opendaylight.protocol.bgp.parser.spi.pojo.SimpleBGPExtensionProviderContext;
import org.opendaylight.protocol.util.ReferenceCache;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.open.message.BgpParameters;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.path.attributes.attributes.bgp.prefix.sid.bgp.prefix.sid.tlvs.BgpPrefixSidTlv;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.AddressFamily;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.SubsequentAddressFamily;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.extended.community.ExtendedCommunity;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.CNextHop;
import org.opendaylight.yangtools.concepts.Registration;
import org.opendaylight.yangtools.yang.binding.DataObject;
import org.opendaylight.yangtools.yang.binding.Notification;

public class BgpExtensionProviderContext implements BGPExtensionProviderContext {

    /**
     * Wrapped default context; it owns the address family, capability, message, NLRI, parameter,
     * SAFI and prefix-SID registries and the reference cache exposed here.
     */
    private final SimpleBGPExtensionProviderContext context = new SimpleBGPExtensionProviderContext();
    /**
     * Separate extended-community registry handed out by getExtendedCommunityRegistry.
     */
    private final ExtendedCommunityRegistry ecRegistry = new ExtendedCommunityRegistryImpl();
    /**
     * Used in place of the wrapped context's attribute registry; getAttributeRegistry and both
     * attribute register methods use this instance, so attribute parsers registered here are the
     * ones looked up.
     */
    private final NfoAttributeRegistry attrRegistry = new NfoAttributeRegistry();

    public ExtendedCommunityRegistry getExtendedCommunityRegistry() {
        return ecRegistry;
    }

    @Override
    public AddressFamilyRegistry getAddressFamilyRegistry() {
        return this.context.getAddressFamilyRegistry();
    }

    public AttributeRegistry getAttributeRegistry() {
        // Returns attrRegistry rather than the wrapped context's registry, so attribute parsing
        // sees only what was registered through this class.
        return this.attrRegistry;
    }

    public CapabilityRegistry getCapabilityRegistry() {
        return this.context.getCapabilityRegistry();
    }

    @Override
    public MessageRegistry getMessageRegistry() {
        // A MessageParser, such as the Ext parsers in this package, is found here only under the
        // type number it was given in registerMessageParser.
        return this.context.getMessageRegistry();
    }

    public NlriRegistry getNlriRegistry() {
        return this.context.getNlriRegistry();
    }

    @Override
    public ParameterRegistry getParameterRegistry() {
        return this.context.getParameterRegistry();
    }

    @Override
    public SubsequentAddressFamilyRegistry getSubsequentAddressFamilyRegistry() {
        return this.context.getSubsequentAddressFamilyRegistry();
    }

    public BgpPrefixSidTlvRegistry getBgpPrefixSidTlvRegistry() {
        return this.context.getBgpPrefixSidTlvRegistry();
    }

    /**
     * Maps an AddressFamily to its numeric code in the wrapped context, the same registry that
     * getAddressFamilyRegistry returns.
     */
    public Registration registerAddressFamily(AddressFamily clazz, int number) {
        return this.context.registerAddressFamily(clazz, number);
    }

    public Registration registerAttributeParser(int attributeType, AttributeParser parser) {
        // Goes to attrRegistry, keyed by the numeric attribute type code.
        return this.attrRegistry.registerAttributeParser(attributeType, parser);
    }

    public Registration registerAttributeSerializer(Class<? extends DataObject> attributeClass,
            AttributeSerializer serializer) {
        // Keyed by the attribute's data class, so serializing picks the serializer by object type
        // rather than by number.
        return this.attrRegistry.registerAttributeSerializer(attributeClass, serializer);
    }

    public Registration registerCapabilityParser(int capabilityType, CapabilityParser parser) {
        return this.context.registerCapabilityParser(capabilityType, parser);
    }

    public Registration registerCapabilitySerializer(Class<? extends DataObject> capabilityClass,
            CapabilitySerializer serializer) {
        return this.context.registerCapabilitySerializer(capabilityClass, serializer);
    }

    @Override
    public Registration registerMessageParser(int messageType, MessageParser parser) {
        // Keyed by the numeric message type.
        return this.context.registerMessageParser(messageType, parser);
    }

    public <T extends Notification<T> & DataObject> Registration registerMessageSerializer(Class<T> messageClass,
            MessageSerializer serializer) {
        return this.context.registerMessageSerializer(messageClass, serializer);
    }

    @Override
    public Registration registerNlriParser(AddressFamily afi, SubsequentAddressFamily safi,
            NlriParser parser, NextHopParserSerializer nextHopParserSerializer, Class<? extends CNextHop> cnextHopClass, Class<? extends CNextHop>... cnextHopClassList) {
        // Passes the optional next-hop class list through unchanged; the NLRI parser and next-hop
        // handler are registered together for the AFI/SAFI pair.
        return this.context.registerNlriParser(afi, safi, parser, nextHopParserSerializer, cnextHopClass, cnextHopClassList);
    }

    public Registration registerNlriSerializer(Class<? extends DataObject> nlriClass, NlriSerializer serializer) {
        return this.context.registerNlriSerializer(nlriClass, serializer);
    }

    public Registration registerParameterParser(int parameterType, ParameterParser parser) {
        return this.context.registerParameterParser(parameterType, parser);
    }

    public Registration registerParameterSerializer(Class<? extends BgpParameters> paramClass, ParameterSerializer serializer) {
        return this.context.registerParameterSerializer(paramClass, serializer);
    }

    @Override
    public Registration registerSubsequentAddressFamily(SubsequentAddressFamily clazz, int number) {
        // Counterpart of registerAddressFamily for SAFI codes.
        return this.context.registerSubsequentAddressFamily(clazz, number);
    }

    public ReferenceCache getReferenceCache() {
        // Exposes the wrapped context's shared reference cache.
        return this.context.getReferenceCache();
    }

    public Registration registerExtendedCommunitySerializer(Class<? extends ExtendedCommunity> extendedCommunityClass,
                                                            ExtendedCommunitySerializer serializer) {
        // Registers into the wrapped context, not into ecRegistry.
        return this.context.registerExtendedCommunitySerializer(extendedCommunityClass, serializer);
    }

    public Registration registerExtendedCommunityParser(int type, int subtype, ExtendedCommunityParser parser) {
        // Keyed by the extended community's type and subtype pair.
        return this.context.registerExtendedCommunityParser(type, subtype, parser);
    }

    public Registration registerBgpPrefixSidTlvParser(int tlvType, BgpPrefixSidTlvParser parser) {
        // Prefix-SID TLV parsers are keyed by TLV type and live in the wrapped context, as does
        // the serializer below.
        return this.context.registerBgpPrefixSidTlvParser(tlvType, parser);
    }

    public Registration registerBgpPrefixSidTlvSerializer(Class<? extends BgpPrefixSidTlv> tlvClass,
        BgpPrefixSidTlvSerializer serializer) {
        return this.context.registerBgpPrefixSidTlvSerializer(tlvClass, serializer);
    }

}
