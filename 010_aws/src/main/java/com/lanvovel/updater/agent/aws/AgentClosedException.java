/*
 * Unchecked exception for work on a closed AWS agent; scheduleStreams catches and logs it at debug
 * level.
 */
package com.lanvovel.updater.agent.aws;

public class AgentClosedException extends IllegalStateException {

    public AgentClosedException() {
        super("AWS agent is closed");
    }
}
