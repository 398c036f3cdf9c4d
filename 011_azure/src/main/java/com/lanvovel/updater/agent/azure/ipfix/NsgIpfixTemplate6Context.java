/*
 * A singleton that holds the base IPv6 template, with id 263. It is built once in a static
 * initializer from the shared field groups. The Ex variant copies its field list, so this class
 * must initialize first, and Java class loading ensures that.
 */
package com.lanvovel.updater.agent.azure.ipfix;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.util.ArrayList;
import java.util.List;

public class NsgIpfixTemplate6Context implements ITemplateAware<TemplateRecord> {

    private static final int NF_TEMPLATE_IPV6_ID = 263;

    private static final NsgIpfixTemplate6Context INSTANCE = new NsgIpfixTemplate6Context();

    private static final TemplateRecord NF_TEMPLATE_IPV6;

    static final int RECORD_SIZE_IPV6;

    static {
        // Ten fields: three header fields, two IPv6 addresses and five standard fields. They
        // follow the writer's order for 16-byte addresses.
        final List<FieldSpecifier> fieldsIpv6 = new ArrayList<>(NsgIpfixCustomFields.HEADER_FIELDS.size() + 2 + NsgIpfixCustomFields.STD_FIELDS.size());
        fieldsIpv6.addAll(NsgIpfixCustomFields.HEADER_FIELDS);
        fieldsIpv6.add(new FieldSpecifier(InformationElement.IPFIX_sourceIPv6Address));
        fieldsIpv6.add(new FieldSpecifier(InformationElement.IPFIX_destinationIPv6Address));
        fieldsIpv6.addAll(NsgIpfixCustomFields.STD_FIELDS);
        NF_TEMPLATE_IPV6 = new TemplateRecord(NF_TEMPLATE_IPV6_ID, fieldsIpv6);
        // Computed once from the field list and returned unchanged by getRecordSize.
        RECORD_SIZE_IPV6 = NF_TEMPLATE_IPV6.getRecordSize();
    }

    public static NsgIpfixTemplate6Context getInstance() {
        return INSTANCE;
    }

    public int getTemplateId() {
        return NF_TEMPLATE_IPV6_ID;
    }

    public TemplateRecord getTemplateRecord() {
        return NF_TEMPLATE_IPV6;
    }

    public int getRecordSize() {
        return RECORD_SIZE_IPV6;
    }
}
