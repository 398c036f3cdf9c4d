/*
 * Builds the fixed IPv6 flow record layout once, at class load, and exposes it through one shared
 * instance. The static block assembles the field list, wraps it with the template ID and caches
 * the record size, so the getters only return stored values. The layout matches the IPv4 one
 * except that the source and destination addresses are IPv6, while the exporter address stays
 * IPv4. IpfixTemplate6ContextEx copies this list as its leading fields, and VpcFlowLogWriter
 * writes values in this order.
 */
package com.lanvovel.updater.agent.gcp;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.util.Arrays;
import java.util.List;

/**
 * <p>Represents a standard IPFIX template for IPv6 that provides
 * the description of data records for flows.</p>
 *
 */
public class IpfixTemplate6Context implements ITemplateAware<TemplateRecord> {

    /**
     * 0x103 is 259, which is above the 256 floor IPFIX sets for data template IDs and differs from
     * 0x102 for IPv4 and 0x104/0x105 for the extended templates.
     */
    private static final int NF_TEMPLATE_IPV6_ID = 0x103;

    private static final TemplateRecord NF_TEMPLATE_IPV6;
    static final int RECORD_SIZE_IPV6;

    private static final IpfixTemplate6Context INSTANCE = new IpfixTemplate6Context();

    static {
        // The explicit lengths of 8, 1 and 8 bytes for subnet, direction and RTT match
        // VpcFlowLogWriter's putLong, put and putLong calls. Reading the compile-time constants
        // through IpfixTemplate6ContextEx does not initialize that class, which itself reads this
        // template.
        List<FieldSpecifier> fieldsIpv6 = Arrays.asList(
                new FieldSpecifier(InformationElement.IPFIX_exporterIPv4Address),
                new FieldSpecifier(IpfixTemplate6ContextEx.IPFIX_nfl_gcp_subnet_id,
                        Long.BYTES, 39001),
                new FieldSpecifier(InformationElement.IPFIX_sourceIPv6Address),
                new FieldSpecifier(InformationElement.IPFIX_destinationIPv6Address),
                new FieldSpecifier(InformationElement.IPFIX_sourceTransportPort),
                new FieldSpecifier(InformationElement.IPFIX_destinationTransportPort),
                new FieldSpecifier(InformationElement.IPFIX_protocolIdentifier),
                new FieldSpecifier(InformationElement.IPFIX_packetDeltaCount),
                new FieldSpecifier(InformationElement.IPFIX_octetDeltaCount),
                new FieldSpecifier(InformationElement.IPFIX_flowStartMilliseconds),
                new FieldSpecifier(InformationElement.IPFIX_flowEndMilliseconds),
                new FieldSpecifier(InformationElement.IPFIX_biflowDirection.getId(),
                        Byte.BYTES, 39001),
                new FieldSpecifier(IpfixTemplate6ContextEx.IPFIX_nfl_gcp_rtt_msec,
                        Long.BYTES, 39001)
        );

        NF_TEMPLATE_IPV6 = new TemplateRecord(NF_TEMPLATE_IPV6_ID, fieldsIpv6);
        RECORD_SIZE_IPV6 = NF_TEMPLATE_IPV6.getRecordSize();
    }

    /**
     * @return the singleton instance
     */
    public static IpfixTemplate6Context getInstance() {
        return INSTANCE;
    }

    /**
     * @return the ID of the template
     */
    public int getTemplateId() {
        return NF_TEMPLATE_IPV6_ID;
    }

    /**
     * @return the IPFIX template record
     */
    public TemplateRecord getTemplateRecord() {
        return NF_TEMPLATE_IPV6;
    }

    /**
     * @return the size of data record in bytes as per the template.
     */
    public int getRecordSize() {
        return RECORD_SIZE_IPV6;
    }
}
