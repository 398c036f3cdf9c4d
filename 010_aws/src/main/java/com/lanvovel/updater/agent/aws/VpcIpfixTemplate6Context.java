/*
 * Builds one IPFIX template record for IPv6 VPC flow data, with template id 257 and twenty fields,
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

public class VpcIpfixTemplate6Context
        implements ITemplateAware<TemplateRecord> {

    static final int RECORD_SIZE_IPV6;

    /**
     * Created before the static block assigns the template; this works because the instance keeps
     * no state of its own and its getters read the statics only when called.
     */
    private static final VpcIpfixTemplate6Context INSTANCE = new VpcIpfixTemplate6Context();

    /**
     * 257 keeps this template distinct from the IPv4 one at 256, so a collector can tell the two
     * record layouts apart.
     */
    private static final int NF_TEMPLATE_IPV6_ID = 257;
    private static final TemplateRecord NF_TEMPLATE_IPV6;
    static {
        // Same order as the IPv4 list; only the source, destination and post-NAT addresses switch
        // to IPv6 elements, while the exporter address stays an IPv4 element.
        List<FieldSpecifier> fieldsIpv6 = Arrays.asList(
                new FieldSpecifier(InformationElement.IPFIX_exporterIPv4Address),
                VpcIpfixCustomFields.ACCOUNT_ID,
                VpcIpfixCustomFields.VPC_ID,
                VpcIpfixCustomFields.ENI_ID,
                new FieldSpecifier(InformationElement.IPFIX_sourceIPv6Address),
                new FieldSpecifier(InformationElement.IPFIX_destinationIPv6Address),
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
                new FieldSpecifier(InformationElement.IPFIX_postNATSourceIPv6Address),
                new FieldSpecifier(InformationElement.IPFIX_postNATDestinationIPv6Address)
        );

        NF_TEMPLATE_IPV6 = new TemplateRecord(NF_TEMPLATE_IPV6_ID, fieldsIpv6);
        // Cached after the template is built, so getRecordSize just returns it.
        RECORD_SIZE_IPV6 = NF_TEMPLATE_IPV6.getRecordSize();
    }


    public static VpcIpfixTemplate6Context getInstance(){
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
