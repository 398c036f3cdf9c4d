/*
 * A singleton that holds the base IPv4 template, with id 262. It is built once in a static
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

public class NsgIpfixTemplate4Context implements ITemplateAware<TemplateRecord> {

    /**
     * The template ids 262 to 265 differ across the four template classes.
     */
    private static final int NF_TEMPLATE_IPV4_ID = 262;

    private static final NsgIpfixTemplate4Context INSTANCE = new NsgIpfixTemplate4Context();

    private static final TemplateRecord NF_TEMPLATE_IPV4;

    static final int RECORD_SIZE_IPV4;

    static {
        // Ten fields: three header fields, two IPv4 addresses and five standard fields. They sit
        // in the writer's byte order, with the addresses between header and standard fields.
        final List<FieldSpecifier> fieldsIpv4 = new ArrayList<>(NsgIpfixCustomFields.HEADER_FIELDS.size() + 2 + NsgIpfixCustomFields.STD_FIELDS.size());
        fieldsIpv4.addAll(NsgIpfixCustomFields.HEADER_FIELDS);
        fieldsIpv4.add(new FieldSpecifier(InformationElement.IPFIX_sourceIPv4Address));
        fieldsIpv4.add(new FieldSpecifier(InformationElement.IPFIX_destinationIPv4Address));
        fieldsIpv4.addAll(NsgIpfixCustomFields.STD_FIELDS);
        NF_TEMPLATE_IPV4 = new TemplateRecord(NF_TEMPLATE_IPV4_ID, fieldsIpv4);
        // Computed once from the field list and returned unchanged by getRecordSize.
        RECORD_SIZE_IPV4 = NF_TEMPLATE_IPV4.getRecordSize();
    }

    public static NsgIpfixTemplate4Context getInstance() {
        return INSTANCE;
    }

    public int getTemplateId() {
        return NF_TEMPLATE_IPV4_ID;
    }

    public TemplateRecord getTemplateRecord() {
        return NF_TEMPLATE_IPV4;
    }

    public int getRecordSize() {
        return RECORD_SIZE_IPV4;
    }
}
