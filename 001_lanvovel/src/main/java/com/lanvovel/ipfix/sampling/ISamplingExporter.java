package com.lanvovel.ipfix.sampling;

/**
 * IPFIX sampling exporter wrapper.
 * @param <S> type of sampling record.
 */
public interface ISamplingExporter<S extends ISamplingRecord> {

    /**
     * Get count of data sets exported to the collector.
     * @return count of data sets exported to the collector.
     */
    int getDataSetCount();

    /**
     * Get count of sampling records exported to the collector.
     * @return count of sampling records exported to the collector.
     */
    int getRecordsCount();

    /**
     * Send sampling template to the collector.
     */
    void sendTemplate();

    /**
     * Export sampling record to the collector.
     * @param sampling sampling record to export.
     */
    void export(S sampling);

    /**
     * Flush current buffer to the collector.
     */
    void flush();
}
