/*
 * A singleton that holds the extended IPv6 template, with id 265. It is the base IPv6 field list
 * followed by EXT_FIELDS, which matches records whose version is above 1.
 */
package com.lanvovel.updater.agent.azure.ipfix;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.util.ArrayList;
import java.util.List;

public class NsgIpfixTemplate6ContextEx implements ITemplateAware<TemplateRecord> {

    private static final int NF_TEMPLATE_IPV6_ID = 265;

    private static final NsgIpfixTemplate6ContextEx INSTANCE = new NsgIpfixTemplate6ContextEx();

    private static final TemplateRecord NF_TEMPLATE_IPV6;

    static final int RECORD_SIZE_IPV6;

    static {
        // Reading the base template here loads NsgIpfixTemplate6Context first, so its fields
        // already exist.
        final List<FieldSpecifier> stdFields = NsgIpfixTemplate6Context.getInstance().getTemplateRecord().getFields();
        final List<FieldSpecifier> fieldsIpv6 = new ArrayList<>(stdFields.size() + NsgIpfixCustomFields.STD_FIELDS.size());
        fieldsIpv6.addAll(stdFields);
        // The six extension fields bring the total to sixteen.
        fieldsIpv6.addAll(NsgIpfixCustomFields.EXT_FIELDS);
        NF_TEMPLATE_IPV6 = new TemplateRecord(NF_TEMPLATE_IPV6_ID, fieldsIpv6);
        RECORD_SIZE_IPV6 = NF_TEMPLATE_IPV6.getRecordSize();
    }

    public static NsgIpfixTemplate6ContextEx getInstance() {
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
