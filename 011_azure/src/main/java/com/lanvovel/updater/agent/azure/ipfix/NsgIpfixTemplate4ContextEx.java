/*
 * A singleton that holds the extended IPv4 template, with id 264. It is the base IPv4 field list
 * followed by EXT_FIELDS, which matches records whose version is above 1.
 */
package com.lanvovel.updater.agent.azure.ipfix;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.util.ArrayList;
import java.util.List;

public class NsgIpfixTemplate4ContextEx implements ITemplateAware<TemplateRecord> {

    private static final int NF_TEMPLATE_IPV4_ID = 264;

    private static final NsgIpfixTemplate4ContextEx INSTANCE = new NsgIpfixTemplate4ContextEx();

    private static final TemplateRecord NF_TEMPLATE_IPV4;

    static final int RECORD_SIZE_IPV4;

    static {
        // Reading the base template here loads NsgIpfixTemplate4Context first, so its fields
        // already exist.
        final List<FieldSpecifier> stdFields = NsgIpfixTemplate4Context.getInstance().getTemplateRecord().getFields();
        final List<FieldSpecifier> fieldsIpv4 = new ArrayList<>(stdFields.size() + NsgIpfixCustomFields.STD_FIELDS.size());
        fieldsIpv4.addAll(stdFields);
        // The six extension fields bring the total to sixteen.
        fieldsIpv4.addAll(NsgIpfixCustomFields.EXT_FIELDS);
        NF_TEMPLATE_IPV4 = new TemplateRecord(NF_TEMPLATE_IPV4_ID, fieldsIpv4);
        RECORD_SIZE_IPV4 = NF_TEMPLATE_IPV4.getRecordSize();
    }

    public static NsgIpfixTemplate4ContextEx getInstance() {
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
