/*
 * Builds the IPFIX template record with id 271 once, at class load, for IPv6 VCN flow logs. It
 * follows the IPv4 template field for field, except that source and destination are IPv6
 * addresses. The exporter address stays IPv4, which matches the int the writer puts first. One
 * shared instance returns the id, the record and the precomputed record size. Ids 270 and 271 must
 * stay distinct so a collector can tell the two record layouts apart.
 */
package com.lanvovel.updater.agent.oci.ipfix;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.util.List;

/**
 * Provides the IPFIX template for OCI VCN IPv6 flow logs.
 */
public class VcnIpfixTemplate6Context implements ITemplateAware<TemplateRecord> {

    /**
     * Set in the static block from the finished template, so it always equals the summed length of
     * the listed fields.
     */
    static final int RECORD_SIZE_IPV6;
    private static final int NF_TEMPLATE_IPV6_ID = 271;
    private static final TemplateRecord NF_TEMPLATE_IPV6;
    private static final VcnIpfixTemplate6Context INSTANCE = new VcnIpfixTemplate6Context();

    static {
        // The custom fields come last and in the same order as in the IPv4 template, so the
        // trailing bytes from the writer line up in both layouts.
        final List<FieldSpecifier> fieldsIpv6 = List.of(
                new FieldSpecifier(InformationElement.IPFIX_exporterIPv4Address),
                new FieldSpecifier(InformationElement.IPFIX_sourceIPv6Address),
                new FieldSpecifier(InformationElement.IPFIX_destinationIPv6Address),
                new FieldSpecifier(InformationElement.IPFIX_sourceTransportPort),
                new FieldSpecifier(InformationElement.IPFIX_destinationTransportPort),
                new FieldSpecifier(InformationElement.IPFIX_protocolIdentifier),
                new FieldSpecifier(InformationElement.IPFIX_packetDeltaCount),
                new FieldSpecifier(InformationElement.IPFIX_octetDeltaCount),
                new FieldSpecifier(InformationElement.IPFIX_flowStartSeconds),
                new FieldSpecifier(InformationElement.IPFIX_flowEndSeconds),
                VcnIpfixCustomFields.ACTION,
                VcnIpfixCustomFields.VCN_OCID_HASH,
                VcnIpfixCustomFields.SUBNET_OCID_HASH);
        NF_TEMPLATE_IPV6 = new TemplateRecord(NF_TEMPLATE_IPV6_ID, fieldsIpv6);
        RECORD_SIZE_IPV6 = NF_TEMPLATE_IPV6.getRecordSize();
    }

    private VcnIpfixTemplate6Context() {
    }

    public static VcnIpfixTemplate6Context getInstance() {
        return INSTANCE;
    }

    @Override
    public int getTemplateId() {
        return NF_TEMPLATE_IPV6_ID;
    }

    @Override
    public TemplateRecord getTemplateRecord() {
        return NF_TEMPLATE_IPV6;
    }

    @Override
    public int getRecordSize() {
        return RECORD_SIZE_IPV6;
    }
}
