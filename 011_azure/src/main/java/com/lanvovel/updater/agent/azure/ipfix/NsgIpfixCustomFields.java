/*
 * Declares the custom field specifiers and the three ordered field groups that the IPv4 and IPv6
 * templates combine. Each group's order matches the order in which AzureFlowLogWriter puts values.
 */
package com.lanvovel.updater.agent.azure.ipfix;

import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.ipfix.packet.FieldSpecifier;

import java.util.Arrays;
import java.util.List;

public interface NsgIpfixCustomFields {

    /**
     * The four custom specifiers use consecutive first arguments, 130 to 133, and share 39001 as
     * their last argument.
     */
    FieldSpecifier VNET_HASH = new FieldSpecifier(130, 8, 39001);

    FieldSpecifier ACTION = new FieldSpecifier(131, 1, 39001);

    FieldSpecifier STATE = new FieldSpecifier(132, 1, 39001);

    FieldSpecifier FLOW_ENCRYPTION = new FieldSpecifier(133, 1, 39001);

    /**
     * The order matches the writer's first three puts: exporter int, VNet hash, epoch.
     */
    List<FieldSpecifier> HEADER_FIELDS = Arrays.asList(
            new FieldSpecifier(InformationElement.IPFIX_exporterIPv4Address),
            VNET_HASH,
            new FieldSpecifier(InformationElement.IPFIX_observationTimeMilliseconds)
    );

    /**
     * The order matches the writer after the addresses: two ports, protocol, direction, then the
     * decision byte as ACTION.
     */
    List<FieldSpecifier> STD_FIELDS = Arrays.asList(
            new FieldSpecifier(InformationElement.IPFIX_sourceTransportPort),
            new FieldSpecifier(InformationElement.IPFIX_destinationTransportPort),
            new FieldSpecifier(InformationElement.IPFIX_protocolIdentifier),
            new FieldSpecifier(InformationElement.IPFIX_flowDirection),
            ACTION
    );

    /**
     * These are used only by the Ex templates. The order matches the writer's version-above-1
     * block: state, encryption, then packetsIn, bytesIn, packetsOut, bytesOut.
     */
    List<FieldSpecifier> EXT_FIELDS = Arrays.asList(
            STATE,
            FLOW_ENCRYPTION,
            new FieldSpecifier(InformationElement.IPFIX_packetDeltaCount),
            new FieldSpecifier(InformationElement.IPFIX_octetDeltaCount),
            new FieldSpecifier(InformationElement.IPFIX_postPacketDeltaCount),
            new FieldSpecifier(InformationElement.IPFIX_postOctetDeltaCount)
    );
}
