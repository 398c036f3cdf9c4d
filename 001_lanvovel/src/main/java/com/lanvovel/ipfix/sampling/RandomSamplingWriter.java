/*
 * Writes a random sampling record as 30 bytes into the shared buffer.
 */
package com.lanvovel.ipfix.sampling;

import java.nio.ByteBuffer;

/**
 * Random sampling writer.
 */
public class RandomSamplingWriter implements ISamplingWriter<RandomSamplingRecord> {

    private final int processId;
    private final ByteBuffer buf;

    public RandomSamplingWriter(ByteBuffer buf) {
        this.buf = buf;
        this.processId = (int) ProcessHandle.current().pid();
    }

    @Override
    public void write(RandomSamplingRecord samplingRecord) {
        // A failed put resets to this mark, so no partial record remains.
        buf.mark();
        try {
            buf.putInt(processId);
            buf.putLong(samplingRecord.getSelectorId());
            buf.putInt(samplingRecord.getExporterAddress());
            buf.putShort(RandomSamplingTemplateContext.RANDOM_FLOW_SELECTOR_ALGORITHM);
            buf.putInt(samplingRecord.getSamplingSize());
            buf.putInt(samplingRecord.getSamplingPopulation());
            // The division is done in float and then rounded, so population 100 and size 3 give
            // 33.33, written as 33. A zero size does not throw, because Math.round maps infinity
            // and NaN to int values.
            buf.putInt(Math.round((float) samplingRecord.getSamplingPopulation() / samplingRecord.getSamplingSize()));
        } catch (Exception e) {
            buf.reset();
            throw e;
        }
    }
}
