package com.lanvovel.updater.agent.gcp;

import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>An extended version of {@link IpfixTemplate4Context} which resembles
 * a similar template for IPv4 but has additional fields such as GCP specific metadata
 * as well as geo location info.</p>
 *
 */
public class IpfixTemplate4ContextEx implements ITemplateAwareEx {

    /**
     * A separate ID lets a receiver tell extended records from standard 0x102 ones that share the
     * same leading fields.
     */
    private static final int NF_TEMPLATE_IPV4_ID = 0x104;

    static final int RECORD_SIZE_IPV4;
    private static final TemplateRecord NF_TEMPLATE_IPV4;

    private static final IpfixTemplate4ContextEx INSTANCE = new IpfixTemplate4ContextEx();

    static {
        // Reusing the standard fields keeps the front of an extended record identical to a
        // standard one. Then come metadata and geo, the order VpcFlowLogWriter writes when
        // appendMetadata is set.
        List<FieldSpecifier> stdFields = IpfixTemplate4Context.getInstance().getTemplateRecord().getFields();
        List<FieldSpecifier> fieldsIpv4 = new ArrayList<>(stdFields.size()
                + metadataFields.size() + geoDataFields.size());
        fieldsIpv4.addAll(stdFields);
        fieldsIpv4.addAll(metadataFields);
        fieldsIpv4.addAll(geoDataFields);

        NF_TEMPLATE_IPV4 = new TemplateRecord(NF_TEMPLATE_IPV4_ID, fieldsIpv4);
        RECORD_SIZE_IPV4 = NF_TEMPLATE_IPV4.getRecordSize();
    }

    /**
     * @return the singleton instance
     */
    public static IpfixTemplate4ContextEx getInstance() {
        return INSTANCE;
    }

    /**
     * @return the ID of the template
     */
    public int getTemplateId() {
        return NF_TEMPLATE_IPV4_ID;
    }

    /**
     * @return the IPFIX template record
     */
    public TemplateRecord getTemplateRecord() {
        return NF_TEMPLATE_IPV4;
    }

    /**
     * @return the size of data record in bytes as per the template.
     */
    public int getRecordSize() {
        return RECORD_SIZE_IPV4;
    }
}
