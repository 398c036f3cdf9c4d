/*
 * Holds the options template for plain sampling records and shares it through one instance. Its
 * four specifiers follow SamplingWriter's puts in order, so both must change together.
 * SamplingExporter sends the template and uses getRecordSize to decide when to flush.
 */
package com.lanvovel.ipfix.sampling;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.OptionsTemplateRecord;

import java.util.Arrays;

/**
 * Sampling Information Element Template.
 */
public class SamplingTemplateContext implements ITemplateAware<OptionsTemplateRecord> {

    /**
     * The lowest of the three sampling template IDs; 513 and 514 belong to the random and
     * probabilistic layouts.
     */
    private static final int SAMPLING_TEMPLATE_ID = 512;
    // options template for sampling
    private final OptionsTemplateRecord samplingTemplate = new OptionsTemplateRecord(SAMPLING_TEMPLATE_ID,
            Arrays.asList(
                    new FieldSpecifier(InformationElement.IPFIX_exportingProcessId),
                    new FieldSpecifier(InformationElement.IPFIX_exporterIPv4Address),
                    new FieldSpecifier(InformationElement.IPFIX_samplerId),
                    new FieldSpecifier(InformationElement.IPFIX_samplingInterval)
            ), 1);

    /**
     * The private constructor and this eager instance make getInstance the only source of the
     * template.
     */
    private static final SamplingTemplateContext INSTANCE = new SamplingTemplateContext();

    private SamplingTemplateContext() {
    }

    public static SamplingTemplateContext getInstance() {
        return INSTANCE;
    }

    @Override
    public int getTemplateId() {
        return SAMPLING_TEMPLATE_ID;
    }

    @Override
    public OptionsTemplateRecord getTemplateRecord() {
        return samplingTemplate;
    }

    @Override
    public int getRecordSize() {
        return samplingTemplate.getRecordSize();
    }
}
