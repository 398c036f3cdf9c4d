package com.lanvovel.updater.agent.aws.entity;

import java.util.Objects;

/**
 * A CloudWatch Logs stream of a log group, as read by one agent. Equal by agent, group and stream,
 * since it is a map key; the sync version and the last event time read are mutable state.
 */
public class GroupStreamPair {
    private final String agentId;
    private final String groupName;
    private final String streamName;
    private volatile int version;
    private volatile long lastEventTimestamp;

    public GroupStreamPair(String agentId, String groupName, String streamName) {
        this.agentId = agentId;
        this.groupName = groupName;
        this.streamName = streamName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getStreamName() {
        return streamName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getLastEventTimestamp() {
        return lastEventTimestamp;
    }

    public void setLastEventTimestamp(long lastEventTimestamp) {
        this.lastEventTimestamp = lastEventTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupStreamPair)) {
            return false;
        }
        GroupStreamPair other = (GroupStreamPair) o;
        return Objects.equals(agentId, other.agentId) && Objects.equals(groupName, other.groupName)
                && Objects.equals(streamName, other.streamName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(agentId, groupName, streamName);
    }

    @Override
    public String toString() {
        return agentId + ":" + groupName + "/" + streamName;
    }
}
