/*
 * Writes the IPv6 routes held in the shared AWS VPC context as CSV watch-list rows, one per route
 * whose target is a VPC, for subclasses that fix the module and watch list.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.aws.entity.AwsResourceType;
import com.lanvovel.updater.agent.aws.entity.AwsRoute6;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

abstract class VpcIpv6RoutesChildAgent extends ParentAwareAgent {

    @Override
    public Integer getParentId() {
        return AwsAgent.AGENT_ID;
    }

    /**
     * Only the enabled and disabled statuses allow scheduling; any other status keeps the agent
     * off the schedule.
     */
    @Override
    public boolean isSchedulable(AgentStatus status) {
        return status == AgentStatus.ENABLED || status == AgentStatus.DISABLED;
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);

        Map<String, List<AwsRoute6>> routesMap = AwsAgentContext.getVpcContext().getVpcIpv6Routes();

        // A null map fails the export with WatchListException; an empty map writes no rows but
        // still flushes.
        if (routesMap == null) {
            throw new WatchListException("EC2 ipv6 routes list is not provided");
        }

        CSVWriter writer = new CSVWriter(out);
        routesMap.forEach((vpcId, routes) -> {
            for (AwsRoute6 r : routes) {
                if(r.getDstResourceType() != AwsResourceType.VPC) continue;
                // Columns are range low, range high, owning VPC id and target VPC id, with both
                // ids passed through VpcUtils.formatVpcId.
                writer.writeNext(new String[]{
                        r.getRange().getLow().toString(),
                        r.getRange().getHigh().toString(),
                        VpcUtils.formatVpcId(vpcId),
                        VpcUtils.formatVpcId(r.getDstResourceId())
                });
            }
        });
        // Flushes without closing, leaving the caller's writer open.
        writer.flush();
    }
}
