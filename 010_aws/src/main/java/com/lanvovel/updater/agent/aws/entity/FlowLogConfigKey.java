/*
 * Map key for a flow log configuration, made of group name, resource id and traffic-type filter. A
 * null resource id becomes an empty string and a null filter becomes UNKNOWN_TO_SDK_VERSION, so
 * equals and hashCode never see null in those two fields. groupName has no default and must be
 * non-null.
 */
package com.lanvovel.updater.agent.aws.entity;

import software.amazon.awssdk.services.ec2.model.TrafficType;

public final class FlowLogConfigKey {
    private final String resourceId;
    private final String groupName;
    private final TrafficType filter;

    public FlowLogConfigKey(String groupName, TrafficType filter) {
        this(groupName, null, filter);
    }

    public FlowLogConfigKey(String groupName, String resourceId, TrafficType filter) {
        this.groupName = groupName;
        // The two-argument constructor comes here with a null id, so its key equals one built with
        // "" as the resource id.
        this.resourceId = resourceId != null ? resourceId : "";
        // A null filter and an unrecognized SDK traffic type produce equal keys.
        this.filter = filter != null ? filter : TrafficType.UNKNOWN_TO_SDK_VERSION;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FlowLogConfigKey that = (FlowLogConfigKey) o;

        if (!resourceId.equals(that.resourceId)) {
            return false;
        }
        if (!groupName.equals(that.groupName)) {
            return false;
        }
        return filter == that.filter;
    }

    @Override
    public int hashCode() {
        int result = resourceId.hashCode();
        result = 31 * result + groupName.hashCode();
        result = 31 * result + filter.hashCode();
        return result;
    }
}
