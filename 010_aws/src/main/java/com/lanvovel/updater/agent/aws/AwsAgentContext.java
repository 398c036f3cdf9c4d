/*
 * Process-wide holder for the single VpcContext shared by all agents, and for the watch-list
 * records that readWatchList sets and finish clears.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.updater.agent.aws.entity.WLRecord;

import java.util.List;

final class AwsAgentContext {

    private static final VpcContext vpcContext = new VpcContext();
    private static List<WLRecord> wlRecords;

    static VpcContext getVpcContext() {
        return vpcContext;
    }

    static List<WLRecord> getWlRecords() {
        return wlRecords;
    }

    static void setWlRecords(List<WLRecord> wlRecords) {
        AwsAgentContext.wlRecords = wlRecords;
    }
}
