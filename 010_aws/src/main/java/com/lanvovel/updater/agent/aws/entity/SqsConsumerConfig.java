package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.updater.agent.aws.s3.SqsConsumer;

/**
 * Mutable holder for one SQS queue: whether the user enabled it and its running consumer, null
 * until scheduled.
 */
public class SqsConsumerConfig {
    private boolean enabled;
    private SqsConsumer consumer;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SqsConsumer getConsumer() {
        return consumer;
    }

    public void setConsumer(SqsConsumer consumer) {
        this.consumer = consumer;
    }
}
