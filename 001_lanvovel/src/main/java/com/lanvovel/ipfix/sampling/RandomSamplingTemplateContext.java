/*
 * Holds the options template for random n-out-of-N sampling records and shares it through one
 * instance. Its seven specifiers match the puts of RandomSamplingWriter in order, so a change to
 * either must be made to both. SamplingExporter sends this template to the collector and compares
 * getRecordSize with its buffer's free space before each write.
 */
package com.lanvovel.ipfix.sampling;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.OptionsTemplateRecord;

import java.util.Arrays;

/**
 * Random Sampling Information Element Template.
 */
public class RandomSamplingTemplateContext implements ITemplateAware<OptionsTemplateRecord> {

    /**
     * Written into the flowSelectorAlgorithm field of every random sampling record by
     * RandomSamplingWriter.
     */
    static final short RANDOM_FLOW_SELECTOR_ALGORITHM = 3;
    private static final int SAMPLING_TEMPLATE_ID = 513;
    // options template for random sampling
    private final OptionsTemplateRecord samplingTemplate = new OptionsTemplateRecord(SAMPLING_TEMPLATE_ID,
            Arrays.asList(
                    new FieldSpecifier(InformationElement.IPFIX_exportingProcessId),
                    new FieldSpecifier(InformationElement.IPFIX_selectorId),
                    new FieldSpecifier(InformationElement.IPFIX_exporterIPv4Address),
                    new FieldSpecifier(InformationElement.IPFIX_flowSelectorAlgorithm),
                    new FieldSpecifier(InformationElement.IPFIX_samplingSize),
                    new FieldSpecifier(InformationElement.IPFIX_samplingPopulation),
                    new FieldSpecifier(InformationElement.IPFIX_samplingInterval)
            ), 1);

    /**
     * Created once at class load; the private constructor keeps getInstance the only way to reach
     * the template.
     */
    private static final RandomSamplingTemplateContext INSTANCE = new RandomSamplingTemplateContext();

    private RandomSamplingTemplateContext() {
    }

    public static RandomSamplingTemplateContext getInstance() {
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
