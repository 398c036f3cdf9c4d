package com.lanvovel.updater.agent.gcp;

import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Represents an extended IPFIX template for IPv6 that provides
 * the description of data records for flows. Also contains extra
 * fields describing the source and destination flows.</p>
 *
 */
public class IpfixTemplate6ContextEx implements ITemplateAwareEx {

    /**
     * A separate ID lets a receiver tell extended records from standard 0x103 ones that share the
     * same leading fields.
     */
    private static final int NF_TEMPLATE_IPV6_ID = 0x105;

    static final int RECORD_SIZE_IPV6;
    private static final TemplateRecord NF_TEMPLATE_IPV6;

    private static final IpfixTemplate6ContextEx INSTANCE = new IpfixTemplate6ContextEx();

    static {
        // Reusing the standard fields keeps the front of an extended record identical to a
        // standard one. Then come metadata and geo, the order VpcFlowLogWriter writes when
        // appendMetadata is set.
        List<FieldSpecifier> stdFields = IpfixTemplate6Context.getInstance().getTemplateRecord().getFields();
        List<FieldSpecifier> fieldsIpv6 = new ArrayList<>(stdFields.size()
                + metadataFields.size() + geoDataFields.size());
        fieldsIpv6.addAll(stdFields);
        fieldsIpv6.addAll(metadataFields);
        fieldsIpv6.addAll(geoDataFields);

        NF_TEMPLATE_IPV6 = new TemplateRecord(NF_TEMPLATE_IPV6_ID, fieldsIpv6);
        RECORD_SIZE_IPV6 = NF_TEMPLATE_IPV6.getRecordSize();
    }

    /**
     * @return the singleton instance
     */
    public static IpfixTemplate6ContextEx getInstance() {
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
