package com.lanvovel.ipfix.sampling;

/**
 * Abstract sampling record.
 */
public interface ISamplingRecord {

    /**
     * Sampling exporter IPv4 address.
     * @return sampling exporter IPv4 address.
     */
    int getExporterAddress();
}
