package com.lanvovel.updater.agent.aws.s3;

import com.lanvovel.flowlog.Statistics;
import com.lanvovel.updater.agent.aws.entity.S3ObjectEntity;

/**
 * SqsConsumer calls consume from its executor threads, one object at a time per message.
 */
public interface S3ObjectConsumer
{
    /**
     * Consumes single object
     * @param obj S3 object path to export
     */
    void consume(S3ObjectEntity obj);

    /**
     * Returns statistics for exporter
     * @return stat data
     */
    Statistics getStatistics();
}
