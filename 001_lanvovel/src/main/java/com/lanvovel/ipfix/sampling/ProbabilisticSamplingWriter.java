/*
 * Serializes a probabilistic sampling record into the exporter's shared buffer as 30 bytes, in the
 * field order of ProbabilisticSamplingTemplateContext.
 */
package com.lanvovel.ipfix.sampling;

import java.nio.ByteBuffer;

/**
 * Probabilistic sampling writer.
 */
public class ProbabilisticSamplingWriter implements ISamplingWriter<ProbabilisticSamplingRecord> {

    private final int processId;
    private final ByteBuffer buf;

    public ProbabilisticSamplingWriter(ByteBuffer buf) {
        this.buf = buf;
        this.processId = (int) ProcessHandle.current().pid();
    }

    @Override
    public void write(ProbabilisticSamplingRecord samplingRecord) {
        // On any failed put, reset rewinds to this mark before the exception is rethrown, so no
        // partial record is left.
        buf.mark();
        try {
            buf.putInt(processId);
            buf.putLong(samplingRecord.getSelectorId());
            buf.putInt(samplingRecord.getExporterAddress());
            buf.putShort(ProbabilisticSamplingTemplateContext.UNIFORM_PROBABILISTIC_FLOW_SELECTOR_ALGORITHM);
            buf.putDouble(samplingRecord.getSamplingProbability());
            // Below this threshold, including zero, the interval is written as 1; otherwise it is
            // the rounded reciprocal, so 0.01 gives 100.
            if (samplingRecord.getSamplingProbability() >= 0.00000000025) {
                buf.putInt((int) Math.round(1 / samplingRecord.getSamplingProbability()));
            } else {
                buf.putInt(1);
            }
        } catch (Exception e) {
            buf.reset();
            throw e;
        }
    }
}
