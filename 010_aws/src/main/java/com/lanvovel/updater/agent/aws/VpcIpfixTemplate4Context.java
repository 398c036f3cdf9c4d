/*
 * Builds one IPFIX template record for IPv4 VPC flow data, with template id 256 and twenty fields,
 * in a static initializer, and caches its record size. A single shared instance exposes id, record
 * and size through ITemplateAware, all read from static fields, so every caller gets the same
 * template object.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.util.Arrays;
import java.util.List;

public class VpcIpfixTemplate4Context
        implements ITemplateAware<TemplateRecord> {

    static final int RECORD_SIZE_IPV4;

    /**
     * Created before the static block assigns the template; this works because the instance keeps
     * no state of its own and its getters read the statics only when called.
     */
    private static final VpcIpfixTemplate4Context INSTANCE = new VpcIpfixTemplate4Context();

    /**
     * IPFIX reserves ids below 256 for set ids, so 256 is the first usable template id; the IPv6
     * context takes 257 so both templates can be exported side by side.
     */
    private static final int NF_TEMPLATE_IPV4_ID = 256;
    private static final TemplateRecord NF_TEMPLATE_IPV4;
    static {
        // The list order becomes the field order of the template, so moving an entry changes the
        // record layout.
        List<FieldSpecifier> fieldsIpv4 = Arrays.asList(
                new FieldSpecifier(InformationElement.IPFIX_exporterIPv4Address),
                VpcIpfixCustomFields.ACCOUNT_ID,
                VpcIpfixCustomFields.VPC_ID,
                VpcIpfixCustomFields.ENI_ID,
                new FieldSpecifier(InformationElement.IPFIX_sourceIPv4Address),
                new FieldSpecifier(InformationElement.IPFIX_destinationIPv4Address),
                new FieldSpecifier(InformationElement.IPFIX_sourceTransportPort),
                new FieldSpecifier(InformationElement.IPFIX_destinationTransportPort),
                new FieldSpecifier(InformationElement.IPFIX_protocolIdentifier),
                new FieldSpecifier(InformationElement.IPFIX_packetDeltaCount),
                new FieldSpecifier(InformationElement.IPFIX_octetDeltaCount),
                new FieldSpecifier(InformationElement.IPFIX_flowStartMilliseconds),
                new FieldSpecifier(InformationElement.IPFIX_flowEndMilliseconds),
                VpcIpfixCustomFields.ACTION,
                VpcIpfixCustomFields.SUBNET_ID,
                VpcIpfixCustomFields.INSTANCE_ID,
                new FieldSpecifier(InformationElement.IPFIX_tcpControlBits),
                VpcIpfixCustomFields.TYPE,
                new FieldSpecifier(InformationElement.IPFIX_postNATSourceIPv4Address),
                new FieldSpecifier(InformationElement.IPFIX_postNATDestinationIPv4Address));

        NF_TEMPLATE_IPV4 = new TemplateRecord(NF_TEMPLATE_IPV4_ID, fieldsIpv4);
        // Read once the template exists and cached, so getRecordSize never recomputes it.
        RECORD_SIZE_IPV4 = NF_TEMPLATE_IPV4.getRecordSize();
    }

    public static VpcIpfixTemplate4Context getInstance(){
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
