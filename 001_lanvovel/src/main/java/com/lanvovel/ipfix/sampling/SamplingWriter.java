/*
 * Writes a plain sampling record as 13 bytes into the shared buffer: process ID, exporter address,
 * a one-byte sampler ID and the interval.
 */
package com.lanvovel.ipfix.sampling;

import java.nio.ByteBuffer;

/**
 * Common sampling writer.
 */
public class SamplingWriter implements ISamplingWriter<SamplingRecord> {

    private final int processId;
    private final ByteBuffer buf;

    public SamplingWriter(ByteBuffer buf) {
        this.buf = buf;
        this.processId = (int) ProcessHandle.current().pid();
    }

    @Override
    public void write(SamplingRecord samplingRecord) {
        // A failed put resets to this mark before the exception is rethrown, leaving no partial
        // record.
        buf.mark();
        try {
            buf.putInt(processId);
            buf.putInt(samplingRecord.getExporterAddress());
            buf.put(samplingRecord.getSamplerId());
            buf.putInt(samplingRecord.getSamplingInterval());
        } catch (Exception e) {
            buf.reset();
            throw e;
        }
    }
}
