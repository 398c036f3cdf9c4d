/*
 * Base class for GcpAgent child agents that publish the cached GCP IPv4 routes as a watch list,
 * one line per route. Each line holds the range's low and high IPv4 addresses in dotted form, then
 * the source and destination subnet ids as unsigned decimals. Subclasses supply only their ids,
 * and the agents run when their status is ENABLED or DISABLED.
 */
package com.lanvovel.updater.agent.gcp;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.gcp.entity.GcpRoute;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

abstract class GcpRoutesChildAgent extends ParentAwareAgent {

    @Override
    public Integer getParentId() {
        return GcpAgent.AGENT_ID;
    }

    @Override
    public String getName() {
        return "GCP IPv4 routes";
    }

    @Override
    public boolean isSchedulable(AgentStatus status) {
        return status == AgentStatus.ENABLED
                || status == AgentStatus.DISABLED;
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);

        // Rows are written by hand with no CSV quoting and end with '\n'; out is flushed but left
        // open for the caller.
        List<GcpRoute> routes = GcpAgentContext.getRoutes();
        for (GcpRoute r : routes) {
            out.write(InetAddressUtils.ip4ToString(r.getRange().getLow()));
            out.write(',');
            out.write(InetAddressUtils.ip4ToString(r.getRange().getHigh()));
            out.write(',');
            out.write(Long.toUnsignedString(r.getSrcSubnetId()));
            out.write(',');
            out.write(Long.toUnsignedString(r.getDstSubnetId()));
            out.write('\n');
        }
        out.flush();
    }
}
