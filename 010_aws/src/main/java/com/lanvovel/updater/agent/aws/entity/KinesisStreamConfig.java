/*
 * Mutable settings for reading a Kinesis stream: the running consumer, whether enhanced fan-out is
 * used, the KCL metrics level and a scheduled flag. Each value is null or false until its setter
 * is called.
 */
package com.lanvovel.updater.agent.aws.entity;

import software.amazon.kinesis.metrics.MetricsLevel;

public class KinesisStreamConfig {
    private KinesisStreamConsumer consumer;
    private boolean enhancedFanOut;
    private MetricsLevel kclMetricsLevel;
    private boolean scheduled;

    public KinesisStreamConsumer getConsumer() {
        return consumer;
    }

    public void setConsumer(KinesisStreamConsumer consumer) {
        this.consumer = consumer;
    }

    public boolean isEnhancedFanOut() {
        return enhancedFanOut;
    }

    public void setEnhancedFanOut(boolean enhancedFanOut) {
        this.enhancedFanOut = enhancedFanOut;
    }

    public MetricsLevel getKclMetricsLevel() {
        return kclMetricsLevel;
    }

    public void setKclMetricsLevel(MetricsLevel kclMetricsLevel) {
        this.kclMetricsLevel = kclMetricsLevel;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }
}
