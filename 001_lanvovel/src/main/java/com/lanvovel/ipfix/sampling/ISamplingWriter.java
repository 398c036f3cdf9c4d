package com.lanvovel.ipfix.sampling;

/**
 * Sampling writer.
 * @param <S> type of sampling record.
 */
public interface ISamplingWriter<S extends ISamplingRecord> {

    /**
     * Write sampling to the buffer.
     * @param samplingRecord sampling record to write.
     */
    void write(S samplingRecord);
}
