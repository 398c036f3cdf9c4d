/*
 * Holds a running KCL Scheduler, the thread it runs on and the name of the stream it reads.
 * getState reports the worker state through the listener taken from the scheduler.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.updater.agent.aws.kinesis.KinesisStateListener;

import software.amazon.kinesis.coordinator.Scheduler;
import software.amazon.kinesis.coordinator.WorkerStateChangeListener;

public final class KinesisStreamConsumer {
    private final String streamName;
    private final Thread thread;
    private final Scheduler scheduler;
    private final KinesisStateListener listener;

    public KinesisStreamConsumer(String streamName, Scheduler scheduler, Thread thread) {
        this.streamName = streamName;
        this.scheduler = scheduler;
        this.thread = thread;
        // The scheduler's listener must be a KinesisStateListener, or this cast throws
        // ClassCastException. A consumer can therefore only wrap a scheduler that was built with
        // that listener.
        this.listener = (KinesisStateListener) scheduler.workerStateChangeListener();
    }

    public String getStreamName() {
        return streamName;
    }

    public Thread getThread() {
        return thread;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public WorkerStateChangeListener.WorkerState getState() {
        return listener.getState();
    }
}
