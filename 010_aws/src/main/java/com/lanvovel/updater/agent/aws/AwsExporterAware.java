/*
 * Finds a flow log's exporter IPv4 address through VpcContext. It tries the flow log's VPC ID
 * first and then its network interface ID.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.updater.agent.aws.entity.VpcEntity;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;

/**
 * Resolves IPFIX exporter IP address for AWS flow logs.
 */
abstract class AwsExporterAware implements IExporterIPAware<VpcFlowLog> {
    protected final VpcContext context;

    protected AwsExporterAware(VpcContext context) {
        this.context = context;
    }

    public VpcContext getContext() {
        return context;
    }

    @Override
    public Integer getExpIPFromCache(final VpcFlowLog flowLog) {
        VpcEntity vpc;
        if (flowLog.getVpcId() != null) {
            vpc = context.getVpcById(flowLog.getVpcId());
            if (vpc != null) {
                return vpc.getExporterIPv4();
            }
        }
        // Fallback used when the flow log has no VPC ID or the ID is not known. Storing the found
        // VPC ID means later calls for that flow log take the first branch.
        vpc = context.getVpcByEniID(flowLog.getNetworkInterfaceId());
        if (vpc != null) {
            flowLog.setVpcId(vpc.getId());
            return vpc.getExporterIPv4();
        }
        return null;
    }
}
