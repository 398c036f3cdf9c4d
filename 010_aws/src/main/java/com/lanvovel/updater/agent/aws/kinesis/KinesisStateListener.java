/*
 * Receives Kinesis client worker callbacks. It records the latest worker state for polling through
 * getState, and reports a failed initialization to the log service together with the stream name.
 */
package com.lanvovel.updater.agent.aws.kinesis;

import com.lanvovel.updater.ILogService;

import java.net.HttpURLConnection;

import software.amazon.kinesis.coordinator.WorkerStateChangeListener;

public class KinesisStateListener implements WorkerStateChangeListener
{
    private final ILogService logService;
    private final String streamName;
    /**
     * Volatile so getState on another thread sees the latest callback; it is null until the first
     * state change.
     */
    private volatile WorkerState state;

    public KinesisStateListener(ILogService logService, String streamName)
    {
        this.logService = logService;
        this.streamName = streamName;
    }

    public WorkerState getState() {
        return state;
    }

    @Override
    public void onWorkerStateChange(WorkerState newState) {
        this.state = newState;
    }

    @Override
    public void onAllInitializationAttemptsFailed(Throwable e)
    {
        // A RuntimeException without a message that wraps a cause is unwrapped one level, so the
        // logged error carries the cause's details.
        if (e instanceof RuntimeException && e.getMessage() == null && e.getCause() != null)
        {
            e = e.getCause();
        }
        logService.error(HttpURLConnection.HTTP_INTERNAL_ERROR, "aws.vpc.kinesis.init.failed", streamName, e);
    }
}
