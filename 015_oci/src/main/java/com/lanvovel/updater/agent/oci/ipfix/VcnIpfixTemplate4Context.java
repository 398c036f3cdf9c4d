/*
 * Builds the IPFIX template record with id 270 once, at class load, for IPv4 VCN flow logs. The
 * record lists the exporter address, the IPv4 source and destination, the ports, the protocol, the
 * packet and byte deltas, and the start and end seconds, followed by the three custom fields. A
 * single shared instance returns the template id, the record and the precomputed record size. The
 * field order must match the order in which VcnFlowLogWriter puts values into its buffer, because
 * a collector decodes each data record purely by the position of its fields in the template.
 */
package com.lanvovel.updater.agent.oci.ipfix;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.util.List;

/**
 * Provides the IPFIX template for OCI VCN IPv4 flow logs.
 */
public class VcnIpfixTemplate4Context implements ITemplateAware<TemplateRecord> {

    /**
     * Set in the static block from the finished template, so it always equals the summed length of
     * the listed fields.
     */
    static final int RECORD_SIZE_IPV4;
    private static final int NF_TEMPLATE_IPV4_ID = 270;
    private static final TemplateRecord NF_TEMPLATE_IPV4;
    private static final VcnIpfixTemplate4Context INSTANCE = new VcnIpfixTemplate4Context();

    static {
        // List.of yields an unmodifiable list and rejects null elements, so a null field specifier
        // would make class initialisation fail.
        final List<FieldSpecifier> fieldsIpv4 = List.of(
                new FieldSpecifier(InformationElement.IPFIX_exporterIPv4Address),
                new FieldSpecifier(InformationElement.IPFIX_sourceIPv4Address),
                new FieldSpecifier(InformationElement.IPFIX_destinationIPv4Address),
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
        NF_TEMPLATE_IPV4 = new TemplateRecord(NF_TEMPLATE_IPV4_ID, fieldsIpv4);
        RECORD_SIZE_IPV4 = NF_TEMPLATE_IPV4.getRecordSize();
    }

    private VcnIpfixTemplate4Context() {
    }

    public static VcnIpfixTemplate4Context getInstance() {
        return INSTANCE;
    }

    @Override
    public int getTemplateId() {
        return NF_TEMPLATE_IPV4_ID;
    }

    @Override
    public TemplateRecord getTemplateRecord() {
        return NF_TEMPLATE_IPV4;
    }

    @Override
    public int getRecordSize() {
        return RECORD_SIZE_IPV4;
    }
}
