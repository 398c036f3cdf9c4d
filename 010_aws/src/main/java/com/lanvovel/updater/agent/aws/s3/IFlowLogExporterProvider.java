package com.lanvovel.updater.agent.aws.s3;

import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.updater.agent.ILogParser;
import com.lanvovel.updater.agent.aws.entity.S3ObjectEntity;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;

/**
 * Supplies the exporter for one S3 object. S3FlowLogsConsumer logs a warning and skips the object
 * when this returns null.
 */
public interface IFlowLogExporterProvider
{
    /**
     * Returns Exporter instance for the given record. If a new exporter instance is created then parser will be used to
     * detect business model.
     *
     * @param o log record describes source object
     * @param parser log file parser related to the log record
     * @return exporter instance or null in the case if exporter not initialized
     */
    FlowLogExporter<VpcFlowLog> getLogExporter(S3ObjectEntity o, ILogParser parser);
}
